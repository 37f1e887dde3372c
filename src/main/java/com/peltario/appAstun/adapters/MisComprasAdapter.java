/*
 * Lists Compras records in a RecyclerView, one row per purchase showing its id, localizador, fecha
 * and total, with the total formatted as currency by Funciones.formatoMoneda. The adapter holds
 * the caller's list by reference, so rows show its contents whenever RecyclerView rebinds after
 * the caller notifies the adapter. Rows have no click handling.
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
import com.peltario.appAstun.webservice.model.Compras;

import java.util.List;

public class MisComprasAdapter extends RecyclerView.Adapter<MisComprasAdapter.ComprasViewHolder> {
    public Context context;
    public LayoutInflater inflater;
    public MainApplication mainApplication;
    public List<Compras> recyclerList;
    public Resources resources;

    public MisComprasAdapter(MainApplication mainApplication, Context context, List<Compras> list) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = list;
        this.resources = context.getResources();
    }

    public ComprasViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every row uses the same layout regardless of view type; attachToRoot is false because
        // RecyclerView attaches the row view itself.
        return new ComprasViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itemlist_compra, viewGroup, false));
    }

    public void onBindViewHolder(ComprasViewHolder holder, int position) {
        // resources and posi are passed along, but bindTo fills the row from the item alone.
        holder.bindTo(this.recyclerList.get(position), this.resources, position);
    }

    public int getItemCount() {
        return this.recyclerList.size();
    }



    public class ComprasViewHolder extends RecyclerView.ViewHolder {
        public TextView txtFecha;
        public TextView txtLocalizador;
        public TextView txtTotal;
        public TextView txtVentaId;

        public ComprasViewHolder(View view) {
            super(view);
            this.txtFecha = (TextView) view.findViewById(R.id.txt_fecha_res);
            this.txtLocalizador = (TextView) view.findViewById(R.id.txt_localizador_res);
            this.txtTotal = (TextView) view.findViewById(R.id.txt_total_res);
            this.txtVentaId = (TextView) view.findViewById(R.id.txt_ventaid_res);
        }

        public void bindTo(Compras item, Resources resources, int posi) {
            // The id is turned into text with String.valueOf, while fecha is shown as the string
            // it arrives in, without reformatting.
            this.txtVentaId.setText(String.valueOf(item.id));
            this.txtTotal.setText(Funciones.formatoMoneda(item.total));
            this.txtLocalizador.setText(item.localizador);
            this.txtFecha.setText(item.fecha);
        }
    }
}
