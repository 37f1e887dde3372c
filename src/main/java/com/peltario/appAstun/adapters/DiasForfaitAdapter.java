/*
 * Lists forfait day products as cards that show name and price, and reports taps to the
 * ListItemClickListener given to the constructor. onBindViewHolder looks up the product at the
 * position and hands it to the holder's bindTo, which sets the text and attaches a click handler.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.ProductoForfait;

import java.util.Date;
import java.util.List;

/**
 * Adapter para el listado de dias de los forfait
 * @see List
 */
public class DiasForfaitAdapter extends RecyclerView.Adapter<DiasForfaitAdapter.DiasForfaitViewHolder> {
    public List<ProductoForfait> recyclerList;
    public MainApplication mainApplication;
    public Context context;
    public Resources resources;
    public LayoutInflater inflater;
    /**
     * May be null, in which case taps are ignored.
     */
    private ListItemClickListener itemClickListener;

    public DiasForfaitAdapter(MainApplication mainApplication, Context context, List<ProductoForfait> recyclerList, ListItemClickListener itemClickListener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        resources = context.getResources();
        this.itemClickListener = itemClickListener;
    }

    /**
     * Setea el layout del adapter
     * @param viewGroup ViewGroup
     * @param viewType int
     * @return DiasForfaitViewHolder
     */
    @Override
    public DiasForfaitAdapter.DiasForfaitViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_dia_forfait, viewGroup, false);

        return new DiasForfaitViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DiasForfaitAdapter.DiasForfaitViewHolder holder, final int position) {
        ProductoForfait dia = recyclerList.get(position);
        holder.bindTo(dia, resources, position);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }


    /**
     * Inner rather than static so the click handler can reach the adapter's itemClickListener.
     */
    public class DiasForfaitViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtPrecio;
        public CardView cvwDia;
        public Date fecha = new Date();

        public DiasForfaitViewHolder(View view) {
            super(view);
            txtNombre = (TextView) view.findViewById(R.id.txt_nombre);
            txtPrecio = (TextView) view.findViewById(R.id.txt_precio);
            cvwDia = (CardView) view.findViewById(R.id.card_dias);
        }

        public void bindTo(final ProductoForfait item, Resources resources, final int position) {
            txtNombre.setText(item.nombre);
            // The text is precio's toString followed by a space and the euro sign, so precio must
            // not be null.
            txtPrecio.setText(item.precio.toString() + " €");
            // A new listener replaces the old one on each bind, so a recycled card never reports
            // the row it showed before.
            cvwDia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // getAdapterPosition is read at tap time rather than using the bound
                        // position, so the index stays right if rows have moved since binding.
                        itemClickListener.onRetryClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }
}
