/*
 * Lists the cart's cards (TarjetasCarrito) in a RecyclerView. Each row holds the card alias, a
 * delete button and a nested list of the card's products, which a ProductosAdapter renders. The
 * inner holder reads the outer adapter's context, mainApplication and editable flag. Deleting a
 * card's products edits the global cart in MainApplication.carrito directly. It then refreshes
 * this adapter, the total text in CarritoActivity and, for a new card, the card-selection button
 * in GrillaActivity, all through static fields.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;

import java.util.ArrayList;

public class TarjetasAdapter extends RecyclerView.Adapter<TarjetasAdapter.TarjetasViewHolder> {

    public int tarjeta = 0;
    public LayoutInflater inflater;
    public Context context;
    public Resources resources;
    public MainApplication mainApplication;
    public ArrayList<TarjetasCarrito> recyclerList;
    /**
     * Unboxed by the !editable check in bindTo, so it must not be null. When false, the delete
     * button is hidden and the flag is also passed on to each ProductosAdapter.
     */
    public Boolean editable;

    public TarjetasAdapter(MainApplication mainApplication, Context ctx, ArrayList<TarjetasCarrito> recyclerList, Boolean editable) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
        this.resources = ctx.getResources();
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.editable = editable;
    }

    @Override
    public TarjetasAdapter.TarjetasViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.itemlist_tarjetas, viewGroup, false);

        TarjetasAdapter.TarjetasViewHolder holder = new TarjetasAdapter.TarjetasViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(TarjetasAdapter.TarjetasViewHolder holder, int i) {
        // The row position is forwarded so the nested ProductosAdapter knows which card it belongs
        // to.
        holder.bindTo(recyclerList.get(i), resources, i);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    /**
     * Non-static inner class so it can use the adapter's context, mainApplication, editable flag
     * and notifyDataSetChanged.
     */
    public class TarjetasViewHolder extends RecyclerView.ViewHolder {

        public TextView txtTarjetaNombre;
        public Button btnEliminar;
        public LinearLayoutManager layoutManager;
        public RecyclerView recyclerViewProductos;
        public ProductosAdapter productosAdapter;
        public CardView cVwTarjeta;

        public TarjetasViewHolder(View v) {
            super(v);
            txtTarjetaNombre = (TextView) v.findViewById(R.id.txt_tarjeta);
            btnEliminar = (Button) v.findViewById(R.id.boton_eliminar);
            recyclerViewProductos = (RecyclerView) v.findViewById(R.id.recycler_productos);
            // Each holder creates its own vertical layout manager, because a RecyclerView's layout
            // manager cannot be attached to more than one RecyclerView.
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            recyclerViewProductos.setLayoutManager(layoutManager);

            cVwTarjeta = (CardView)  v.findViewById(R.id.card_view_tarjeta);


        }

        public void bindTo(final TarjetasCarrito item, Resources resources, final int position) {

            if(item != null) {
                txtTarjetaNombre.setText(item.alias);
                btnEliminar.setVisibility(View.VISIBLE);
            }

            // A card without products is hidden entirely, so emptied cards take no space after a
            // refresh.
            if(item.productos.isEmpty())
            {
                cVwTarjeta.setVisibility(View.GONE);
            }
            else
            {
                cVwTarjeta.setVisibility(View.VISIBLE);
            }

            if(!editable)
            {
                btnEliminar.setVisibility(View.GONE);
            }


            // A fresh nested adapter on every bind makes a recycled row show the products of the
            // card now bound to it.
            productosAdapter = new ProductosAdapter(mainApplication, context, item.productos, position, editable);
            recyclerViewProductos.setAdapter(productosAdapter);

            btnEliminar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If the card is already empty when the button is clicked, the button is only
                    // disabled and no dialog is shown.
                    if(item.productos.isEmpty())
                    {
                        btnEliminar.setEnabled(false);
                    }
                    else {
                        // The dialog is built with the context of the row's view hierarchy rather
                        // than the application object.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
                        builder.setTitle(R.string.atencion);
                        builder.setMessage(mainApplication.getString(R.string.eliminar_productos_carrito));
                        builder.setPositiveButton(mainApplication.getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Matching is by alias, so every cart card whose alias equals this
                                // row's alias is emptied, not only the bound object.
                                for (int i = 0; i < MainApplication.carrito.tarjetas.size(); i++) {
                                    if (item.alias.equals(MainApplication.carrito.tarjetas.get(i).alias)) {
                                        // Each product's quantity is set to 0 and its usage date
                                        // blanked before the list is cleared, so the product
                                        // objects themselves carry no quantity or date afterward.
                                        for (int j = 0; j < MainApplication.carrito.tarjetas.get(i).productos.size(); j++) {
                                            MainApplication.carrito.tarjetas.get(i).productos.get(j).cantidad = 0;
                                            MainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso = "";
                                        }

                                        MainApplication.carrito.tarjetas.get(i).productos.clear();
                                        // Rebinding all rows lets the emptied card fall under the
                                        // hide-when-empty rule in bindTo.
                                        notifyDataSetChanged();

                                        Toast toast = Toast.makeText(mainApplication, mainApplication.getString(R.string.productos_eliminados), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();

                                        // The total is recomputed over the whole cart after
                                        // clearing and written into CarritoActivity's static
                                        // label.
                                        CarritoActivity.txtTotal.setText(mainApplication.getString(R.string.total) + " " + Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));

                                        // Only cards flagged nuevo are removed from the cart, and
                                        // the selection button text is then reset to "FORFAIT".
                                        // Other cards stay in the cart with no products.
                                        if (MainApplication.carrito.tarjetas.get(i).nuevo) {
                                            MainApplication.carrito.tarjetas.remove(i);
                                            GrillaActivity.mBtnSelTarjeta.setText("FORFAIT");
                                        }
                                    }
                                }
                            }
                        });

                        // The cancel button does nothing beyond closing the dialog.
                        builder.setNegativeButton(mainApplication.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        builder.show();
                    }
                }
            });
        }
    }
}
