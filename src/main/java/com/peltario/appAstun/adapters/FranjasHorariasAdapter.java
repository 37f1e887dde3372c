/*
 * Shows a list of FranjasHorarias records as cards in a RecyclerView, one card per record, with
 * the record's nombre as its text. The adapter keeps the caller's list by reference, so
 * getItemCount and onBindViewHolder read it at call time, and changes appear only after the caller
 * notifies the adapter. Each bind sets the card's opacity and enabled state from cupo. It also
 * attaches a click handler that reports the tapped row to the ListItemClickListener through
 * onRetryClick.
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
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.FranjasHorarias;

import java.util.List;

public class FranjasHorariasAdapter extends RecyclerView.Adapter<FranjasHorariasAdapter.FranjasHorariasViewHolder> {
    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public List<FranjasHorarias> recyclerList;
    public Resources resources;
    /**
     * May be null; the click handler checks it first, so with no listener a tap does nothing.
     */
    private ListItemClickListener itemClickListener;

    public FranjasHorariasAdapter(MainApplication mainApplication, Context context, List<FranjasHorarias> list, ListItemClickListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = list;
        this.resources = context.getResources();
        this.itemClickListener = listener;
    }

    public FranjasHorariasViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type is ignored, so every row uses the same layout; attachToRoot is false
        // because RecyclerView adds the row view itself.
        return new FranjasHorariasViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_franjas_horarias, viewGroup, false));
    }

    public void onBindViewHolder(@NonNull FranjasHorariasViewHolder holder, int position) {
        holder.bindTo(this.recyclerList.get(position), this.resources, position);
    }

    public int getItemCount() {
        return this.recyclerList.size();
    }


    public class FranjasHorariasViewHolder extends RecyclerView.ViewHolder {
        public CardView cardFranjaHoraria;
        public TextView txtNombre;

        public FranjasHorariasViewHolder(View view) {
            super(view);
            this.cardFranjaHoraria = (CardView) view.findViewById(R.id.card_franja_horaria);
            this.txtNombre = (TextView) view.findViewById(R.id.txt_nombre);
        }

        public void bindTo(FranjasHorarias item, Resources resources, final int posi) {
            this.txtNombre.setText(item.nombre);
            // A cupo of exactly zero marks a full slot. The card is drawn at 40% opacity and
            // disabled, so it does not perform the click set below; any other slot is drawn opaque
            // and enabled.
            if(item.cupo == 0){
                this.cardFranjaHoraria.setAlpha(0.4f);
                this.cardFranjaHoraria.setEnabled(false);
            } else {
                this.cardFranjaHoraria.setAlpha(1f);
                this.cardFranjaHoraria.setEnabled(true);
            }
            // Set again on every bind because holders are recycled, so the new handler replaces
            // the one left from the holder's previous item.
            this.cardFranjaHoraria.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (FranjasHorariasAdapter.this.itemClickListener != null) {
                        // Reads the position at tap time instead of using posi, so the index stays
                        // correct after inserts or removals that did not rebind this holder; it
                        // can be RecyclerView.NO_POSITION (-1), for example once the item has been
                        // removed.
                        FranjasHorariasAdapter.this.itemClickListener.onRetryClick(v, FranjasHorariasViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }
    }
}
