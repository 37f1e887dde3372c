/*
 * Shows restaurant product categories as a vertical list, with each row holding a horizontal
 * nested RecyclerView of that category's products. Binding a row first copies the category's
 * maximum quantity and id into each of its products. It then builds a ProductosRestauracionAdapter
 * from those products, the category's limits and the booking values (date, restaurant name, card
 * number, restaurant id) held by this outer adapter.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.webservice.model.CategoriasProductos;

import java.util.List;

public class CategoriaProductosRestauracionAdapter extends RecyclerView.Adapter <CategoriaProductosRestauracionAdapter.CategoriaProductosRestauracionViewHolder>{

    //                          Clase ViewHolder

    public class CategoriaProductosRestauracionViewHolder extends RecyclerView.ViewHolder{

        // controles a usar en cada apartado
        public TextView txtCategoria;
        public RecyclerView recyclerProductos;

        public CategoriaProductosRestauracionViewHolder(View itemView) {
            super(itemView);

            // se encuentran las referencias a los distintos controles de la tarjeta
            txtCategoria = itemView.findViewById(R.id.txt_categoria);
            // The nested list inside each category row.
            recyclerProductos = itemView.findViewById(R.id.recycler_productos_restauracion);
        }

        public void bindTo(CategoriasProductos item, final Resources resources, int index) {

            // muestra en la tarjeta los datos recopilados en el array "recyclerList"
            txtCategoria.setText(item.nombre);

            // A new layout manager and inner adapter are created on every bind, so a recycled row
            // drops the previous category's products entirely.
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    CategoriaProductosRestauracionAdapter.this.context, LinearLayoutManager.HORIZONTAL, false);

            recyclerProductos.setLayoutManager(layoutManager);

            // Changes the shared product objects so that each one carries its category's limit and
            // id. Binding the same category again writes the same values.
            for(int i = 0; i < item.productos.size(); i++){
                item.productos.get(i).cantidadMax = item.cantidadMax;
                item.productos.get(i).categoriaId = item.id;
            }

            // The inner adapter gets the category's own limit and advance minutes next to the
            // outer adapter's shared booking values.
            ProductosRestauracionAdapter adapter = new ProductosRestauracionAdapter(
                    mainApplication,
                    CategoriaProductosRestauracionAdapter.this.context,
                    item.productos, fecha, restaurante, numero, item.cantidadMax, item.minutosAnticipacion, restauranteId);

            recyclerProductos.setAdapter(adapter);

        }
    }

    //                          Clase CategoriaProductosRestauracionAdapter

    public List<CategoriasProductos> recyclerList;
    public Context context;
    public LayoutInflater inflater;
    public Resources resources;
    public MainApplication mainApplication;

    public String fecha;
    public String hora;
    public String restaurante;
    public String numero;
    /**
     * Boxed from the int constructor argument, so it is never null after construction.
     */
    public Integer restauranteId;

    //                          Métodos

    // Constructor
    public CategoriaProductosRestauracionAdapter(MainApplication mainApplication, Context context, List<CategoriasProductos> recyclerList,
                                                 String fecha, String hora, String restaurante, String numero, int restauranteId) {

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;

        this.recyclerList = recyclerList;

        this.fecha = fecha;
        this.hora = hora;
        this.restaurante = restaurante;
        this.numero = numero;
        this.restauranteId = restauranteId;
    }

    @NonNull
    @Override
    public CategoriaProductosRestauracionAdapter.CategoriaProductosRestauracionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Se instancian los controles requeridos y se relacionan a la tarjeta

        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_ctegorias_productos_restauracion, parent, false);
        // Holders are created from the parent's context and a layout inflated without attaching
        // it, as RecyclerView requires.
        CategoriaProductosRestauracionViewHolder viewHolder = new CategoriaProductosRestauracionViewHolder(root);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriaProductosRestauracionAdapter.CategoriaProductosRestauracionViewHolder holder, int position) {

        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {

        return this.recyclerList.size();
    }

}
