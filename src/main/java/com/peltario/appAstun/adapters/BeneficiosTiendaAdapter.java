/*
 * Lists store products offered for one card number and promo code. Each holder shows a product's
 * name, description and price. Its info button opens a dialog with the long description. Its add
 * button stamps the product with type 3 and the adapter's promo code and adds one unit to the
 * matching card in MainApplication.carrito. It then refreshes the cart total and the count badge.
 * The holders use static views from GrillaActivity, so those must already be set, and the context
 * must be a GrillaActivity for the shake animation cast.
 */
package com.peltario.appAstun.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Producto;

import java.util.List;

public class BeneficiosTiendaAdapter extends RecyclerView.Adapter <BeneficiosTiendaAdapter.BeneficiosTiendaViewHolder>{

    //                          Clase ViewHolder

    public class BeneficiosTiendaViewHolder extends RecyclerView.ViewHolder{

        // controles a usar en cada tarjeta
        public TextView txtNombre;
        public TextView txtDescripcion;
        public TextView txtPrecio;
        public Button btnAdd, mBtnCarrito, btnInfo;

        public BeneficiosTiendaViewHolder(View itemView) {
            super(itemView);

            // se encuentran las referencias a los distintos controles de la tarjeta
            txtNombre = itemView.findViewById(R.id.txt_titulo);
            txtDescripcion = itemView.findViewById(R.id.txt_descripcion);
            txtPrecio = itemView.findViewById(R.id.txt_precio);
            btnAdd = itemView.findViewById(R.id.btn_add);
            // The cart button is not part of the item layout. It is a static on GrillaActivity
            // shared by every holder, so it has to be assigned before holders are created.
            mBtnCarrito = GrillaActivity.mBtnCarrito;
            btnInfo = itemView.findViewById(R.id.btn_info);
        }

        /**
         * Listeners are set again on every bind, so a recycled card always acts on its current
         * product.
         */
        public void bindTo(final Producto item, final Resources resources, int index) {

            // muestra en la tarjeta los datos recopilados en el array "recyclerList"
            txtNombre.setText(item.nombre);
            txtDescripcion.setText(item.descripcion);
            txtPrecio.setText(Funciones.formatoMoneda(item.precio));

            btnInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //funcionalidades de boton "Ver más"

                    AlertDialog.Builder dialogo = new AlertDialog.Builder(context);

                    dialogo.setMessage(item.descripcionLarga);
                    // The handler is empty. The dialog closes on its own when the button is
                    // pressed.
                    dialogo.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialogo.show();
                }
            });

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The product object is changed in place before it is added, so the cart entry
                    // carries type 3 and this adapter's promo code.
                    item.tipo = 3;
                    item.promoCodigo = codigo;

                    for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {

                        // A card matches only when its number equals this adapter's number and its
                        // alias equals the text of GrillaActivity's card selection button. Every
                        // matching card in the loop receives one unit.
                        if(mainApplication.carrito.tarjetas.get(i).numero.equals(numero) && mainApplication.carrito.tarjetas.get(i).alias.equals(GrillaActivity.mBtnSelTarjeta.getText())){

                            // A true result from añadirProducto is treated as the quantity limit
                            // being exceeded. False means the unit was added, which triggers the
                            // confirmation toast and the shake.
                            if (mainApplication.carrito.tarjetas.get(i).añadirProducto(item, 1)) {
                                Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT)
                                        .show();

                                // The cast requires the adapter's context to be a GrillaActivity.
                                Animation shake = AnimationUtils.loadAnimation((GrillaActivity) context,
                                        R.anim.shake);

                                mBtnCarrito.startAnimation(shake);

                            }
                        }
                    }
                    // Runs after the loop whether or not a card matched, so the button always
                    // shows the current cart total.
                    mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                    // The badge is capped. A total of 99 units shows "99", and 100 or more shows
                    // "99+".
                    if(mainApplication.carrito.getTotalCantidad() > 99){
                        GrillaActivity.txtCarrito.setText("99+");
                    }
                    else{
                        GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                    }
                }
            });
        }
    }

    //                          Clase BeneficiosTiendaAdapter

    public List<Producto> recyclerList;
    public Context context;
    public LayoutInflater inflater;
    public Resources resources;
    public MainApplication mainApplication;

    /**
     * The card number that a cart card must match before a product is added to it.
     */
    private String numero;
    /**
     * The promo code stamped on each product that gets added.
     */
    private String codigo;

    //                          Métodos

    // Constructor
    public BeneficiosTiendaAdapter(MainApplication mainApplication, Context context, List<Producto> list, String numero, String codigo) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;

        this.recyclerList = list;

        this.numero = numero;
        this.codigo = codigo;
    }

    @NonNull
    @Override
    public BeneficiosTiendaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Se instancian los controles requeridos y se relacionan a la tarjeta

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_beneficio_tienda, parent, false);
        BeneficiosTiendaViewHolder viewHolder = new BeneficiosTiendaViewHolder(root);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BeneficiosTiendaViewHolder holder, int position) {

        // The product is taken by adapter position from the same list the count comes from.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {

        return this.recyclerList.size();
    }

}
