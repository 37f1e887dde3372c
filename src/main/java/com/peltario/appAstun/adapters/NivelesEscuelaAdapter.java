/*
 * Shows the school's class types as a single-choice list. Each row shows a Tipos name. Tapping a
 * row's card highlights it, redraws the previously highlighted row and reports the tap to an
 * optional ListItemClickListener. The selected position lives in the adapter field
 * posicionSeleccionada, which every holder shares. bindTo compares each row's position with it to
 * choose the text colour and background. Rows are inflated from itemlist_franjas_horarias, and the
 * list passed to the constructor is read by reference on every bind.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaTiposClase;

import java.util.List;

public class NivelesEscuelaAdapter extends RecyclerView.Adapter<NivelesEscuelaAdapter.NivelesViewHolder> {

    public LayoutInflater inflater;
    public Context context;
    public MainApplication mainApplication;
    private ListItemClickListener itemClickListener;
    public List<RespuestaEscuelaTiposClase.Tipos> recyclerList;
    public Resources resources;

    public NivelesEscuelaAdapter(MainApplication mainApplication, Context context, List<RespuestaEscuelaTiposClase.Tipos> recyclerList, ListItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.resources = context.getResources();
        this.itemClickListener = itemClickListener;
    }

    // Remembers the last item clicked
    private int posicionSeleccionada = -1;

    public class NivelesViewHolder extends RecyclerView.ViewHolder {

        public CardView cardFranjaHoraria;
        public TextView txtNombre;
        public ConstraintLayout fondo;

        public NivelesViewHolder(View itemView) {
            super(itemView);
            cardFranjaHoraria = itemView.findViewById(R.id.card_franja_horaria);
            txtNombre = itemView.findViewById(R.id.txt_nombre);
            fondo = itemView.findViewById(R.id.fondo);
            // Clears the root's own background, so the row's look comes only from the fondo
            // drawable chosen in bindTo.
            itemView.setBackground(null);
        }

        public void bindTo(RespuestaEscuelaTiposClase.Tipos item, Resources resources, int pos) {
            txtNombre.setText(item.nombre);

            // Both branches set a colour and a background, so a recycled row never keeps the
            // highlight of the item it showed before.
            if (pos == posicionSeleccionada) {
                txtNombre.setTextColor(resources.getColor(R.color.white));
                fondo.setBackground(resources.getDrawable(R.drawable.item_seleccionado));
            } else {
                txtNombre.setTextColor(resources.getColor(R.color.colorPrimary));
                fondo.setBackground(resources.getDrawable(R.drawable.seguro_extension));
            }

            // A fresh listener is attached on every bind. It reads getAdapterPosition at tap time
            // rather than the pos it was bound with.
            cardFranjaHoraria.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Redraws the old selection first and then the new one. For example, with row
                    // 2 selected, tapping row 5 rebinds row 2 in colorPrimary on seguro_extension,
                    // and row 5 in white on item_seleccionado.
                    notifyItemChanged(posicionSeleccionada);
                    posicionSeleccionada = getAdapterPosition();
                    notifyItemChanged(posicionSeleccionada);
                    // The listener is optional. When present, the tap is passed to its
                    // onRetryClick method with the newly selected position.
                    if (itemClickListener != null)
                        itemClickListener.onRetryClick(view, getAdapterPosition());
                }
            });

        }

    }

    @Override
    public NivelesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_franjas_horarias, parent, false);
        NivelesViewHolder listHolder = new NivelesViewHolder(v);
        return listHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull NivelesViewHolder holder, int position) {
        holder.bindTo(recyclerList.get(position), resources, position);
    }

    @Override
    public int getItemCount() {
        return (recyclerList.size());
    }

}
