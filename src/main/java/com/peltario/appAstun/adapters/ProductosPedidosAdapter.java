/*
 * Shows a read-only list of ordered products in a RecyclerView. Each row is inflated from
 * itemlist_producto_pedido, and on binding it gets the quantity, name and money-formatted total of
 * the Producto at that position. The adapter keeps a reference to the caller's list rather than a
 * copy, so later changes to that list show only once the adapter is notified.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Producto;

import java.util.List;

public class ProductosPedidosAdapter extends RecyclerView.Adapter<ProductosPedidosAdapter.ProductosPedidosViewHolder> {
    public Resources resources;
    public List<Producto> recyclerList;
    public MainApplication mainApplication;
    public Context context;
    public LayoutInflater inflater;


    public ProductosPedidosAdapter(MainApplication mainApplication, Context context, List<Producto> recyclerList) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        resources = context.getResources();
    }

    @Override
    public ProductosPedidosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent with attachToRoot false, so the parent's layout
        // params apply and the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_producto_pedido, parent, false);
        ProductosPedidosViewHolder vh = new ProductosPedidosViewHolder(v);
        return vh;
    }

    public class ProductosPedidosViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTotal, txtCantidad, txtNombre;

        public ProductosPedidosViewHolder(View v) {
            super(v);
            txtCantidad = (TextView) v.findViewById(R.id.txt_cantidad_res);
            txtNombre = (TextView) v.findViewById(R.id.txt_nombre_res);
            txtTotal = (TextView) v.findViewById(R.id.txt_total_res);
        }

        /**
         * The stored total is shown as it is, not worked out from quantity and price. The int
         * quantity is turned into text so that setText does not read it as a resource id.
         */
        public void bindTo(Producto currentItem, Resources resources, int pos) {
            this.txtTotal.setText(Funciones.formatoMoneda(currentItem.total));
            this.txtNombre.setText(currentItem.nombre);
            this.txtCantidad.setText(String.valueOf(currentItem.cantidad));
        }
    }

    @Override
    public void onBindViewHolder(ProductosPedidosViewHolder holder, int position) {

        Producto currentItem = recyclerList.get(position);
        holder.bindTo(currentItem, resources, position);
    }

    @Override
    public int getItemCount() {
        // The count follows the list size on each call, so an empty list shows no rows.
        return recyclerList.size();
    }

}
