/*
 * Shows client categories as cards with a name and a description. The list is held by reference. A
 * tap on a card forwards the view and its adapter position to an optional ListItemClickListener
 * through onRetryClick, and with no listener, taps do nothing.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.RespuestaClientesCategorias;

import java.util.List;

public class CategoriasAdapter extends RecyclerView.Adapter<CategoriasAdapter.CategoriasViewHolder> {


    public class CategoriasViewHolder extends RecyclerView.ViewHolder {
        public CardView cVwCategoria;
        public TextView txtNombre, txtDescripcion;

        public CategoriasViewHolder(View itemView) {

            super(itemView);

            txtNombre = itemView.findViewById(R.id.txt_nombre);
            txtDescripcion = itemView.findViewById(R.id.txt_descripcion);
            cVwCategoria = itemView.findViewById(R.id.card_view_categoria);

        }

        /**
         * The listener is passed in on every bind, so each card forwards its taps to the adapter's
         * current listener.
         */
        public void bindTo(final RespuestaClientesCategorias.Resultado.ClienteCategoria categoria, @Nullable final ListItemClickListener itemClickListener) {

            txtNombre.setText(categoria.nombre);
            txtDescripcion.setText(categoria.descripcion);

            cVwCategoria.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not at bind time, so it stays
                    // correct after items shift. RecyclerView reports NO_POSITION (-1) for a row
                    // that is being removed.
                    if (itemClickListener != null)
                        itemClickListener.onRetryClick(v, getAdapterPosition());
                }
            });
        }
    }

    public LayoutInflater inflater;
    public Context context;
    public Resources resources;
    public MainApplication mainApplication;

    // Lista de la tarjeta
    public List<RespuestaClientesCategorias.Resultado.ClienteCategoria> categorias;


    // Listener
    private ListItemClickListener itemClickListener;

    // Constructor
    public CategoriasAdapter(MainApplication mainApplication, Context context, List<RespuestaClientesCategorias.Resultado.ClienteCategoria> list,
                             @Nullable ListItemClickListener itemClickListener){

        // A null listener is accepted and makes the cards ignore taps.
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.categorias = list;
        this.resources = context.getResources();
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public CategoriasAdapter.CategoriasViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated with the parent but not attached to it, since RecyclerView attaches the view
        // itself.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_categorias, parent, false);
        CategoriasViewHolder viewHolder = new CategoriasViewHolder(root);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoriasAdapter.CategoriasViewHolder holder, int position) {

        holder.bindTo(categorias.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {

        // The count is read from the caller's list, so changes made through that reference show up
        // after the adapter is notified.
        return this.categorias.size();
    }

}
