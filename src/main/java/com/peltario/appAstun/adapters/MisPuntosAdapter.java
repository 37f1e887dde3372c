/*
 * Shows a list of Listado entries in a RecyclerView, one row per entry with its name and either a
 * points figure or an empty-state label. onCreateViewHolder inflates the itemlist_puntos row,
 * onBindViewHolder hands the entry at that position to the holder's bindTo, and getItemCount
 * reports the list size. The list given to the constructor is kept by reference and read on every
 * bind and count.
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
import com.peltario.appAstun.webservice.model.Listado;

import java.util.List;

public class MisPuntosAdapter extends RecyclerView.Adapter<MisPuntosAdapter.PuntosViewHolder> {

    public LayoutInflater inflater;
    public Context context;
    public MainApplication mainApplication;
    public List<Listado> recyclerList;
    public Resources resources;

    public MisPuntosAdapter(MainApplication mainApplication, Context context, List<Listado> recyclerList) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.resources = context.getResources();
    }


    public class PuntosViewHolder extends RecyclerView.ViewHolder {

        public TextView txtNombre;
        public TextView txtPuntos;
        public TextView txtVacio;

        public PuntosViewHolder(View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txt_nombre);
            txtPuntos = itemView.findViewById(R.id.txt_puntos);
            txtVacio = itemView.findViewById(R.id.txt_puntos_vacio);
        }

        /**
         * Hides the empty label first, because a recycled row may still show it from an earlier
         * unfinished entry. A completed entry with puntos 120 shows "120 " followed by the ptos
         * string. An unfinished entry clears the points text and shows the empty label instead.
         */
        public void bindTo(Listado item, Resources resources, int pos) {
            txtVacio.setVisibility(View.GONE);

            txtNombre.setText(item.nombre);
            if (item.completado) {
                txtPuntos.setText(String.valueOf(item.puntos) + " " + mainApplication.getString(R.string.ptos));
            } else {
                txtPuntos.setText("");
                txtVacio.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public PuntosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_puntos, parent, false);
        PuntosViewHolder listHolder = new PuntosViewHolder(v);
        return listHolder;
    }

    @Override
    public void onBindViewHolder(PuntosViewHolder holder, int position) {
        // The position indexes recyclerList directly, so the list must not shrink without the
        // adapter being notified, or get throws.
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return (recyclerList.size());
    }

}
