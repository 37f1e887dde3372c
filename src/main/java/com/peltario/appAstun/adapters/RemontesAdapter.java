/*
 * Backs a list of lifts from a ParteNieve report, with each row inflated from itemlist_remonte and
 * recycled through a ViewHolder kept in the view's tag. getView picks the lift icon by matching
 * the description text. It then fills the name, vertical drop and slope, and shows an open or
 * closed image depending on estadoId. With a null list, getCount reports one row and getItem
 * returns null for it, so that row keeps the inflated layout with no data.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ParteNieve;

import java.util.List;

public class RemontesAdapter extends BaseAdapter {

    /**
     * The first three descriptions are matched against descripcion in getView. Any description
     * that matches none of them gets the teleski icon as the fallback.
     */
    public static final String DESC_TELESKI = "Telesquí";
    public static final String DESC_BIPLAZA = "Biplaza";
    public static final String DESC_CUADRIPLAZA = "Cuatriplaza";
    public static final String DESC_CINTA = "Cinta";

    private Context context;
    private LayoutInflater inflater;
    private List<ParteNieve.Remontes> remontes;

    public RemontesAdapter(Context context, List<ParteNieve.Remontes> remontes) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.remontes = remontes;
    }

    @Override
    public int getCount() {
        // A null list still yields one row, which getView leaves unfilled because getItem returns
        // null.
        if (this.remontes != null)
            return this.remontes.size();
        else
            return 1;
    }

    @Override
    public ParteNieve.Remontes getItem(int position) {
        // Returns null when the list is null, which getView treats as a row with nothing to bind.
        if (remontes != null && remontes.size()>=position)
            return remontes.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        // A fresh row is inflated and its views are looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.itemlist_remonte, parent, false);

            holder = new ViewHolder();
            holder.imgTipo = (ImageView) convertView.findViewById(R.id.img_tipo);
            holder.txtNombre = (TextView) convertView.findViewById(R.id.txt_nombre);
            holder.txtDesnivel = (TextView) convertView.findViewById(R.id.txt_desnivel);
            holder.txtPendiente = (TextView) convertView.findViewById(R.id.txt_pendiente);
            holder.imgEstado = (ImageView) convertView.findViewById(R.id.txt_espesor);
            holder.position = position;

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        ParteNieve.Remontes item = getItem(position);

        if (item != null) {

            holder.imgTipo.setVisibility(View.VISIBLE);

            // The order and kind of match matter: the chair descriptions match anywhere in the
            // text, but the belt needs an exact match. "Telesilla Biplaza" gets ic_telesilla_2,
            // while "Cinta 2" falls through to ic_teleski.
            if (item.descripcion.contains(DESC_BIPLAZA))
                holder.imgTipo.setImageResource(R.drawable.ic_telesilla_2);

            else if (item.descripcion.contains(DESC_CUADRIPLAZA))
                holder.imgTipo.setImageResource(R.drawable.ic_telesilla_4);

            else if (item.descripcion.equals(DESC_CINTA))
                holder.imgTipo.setImageResource(R.drawable.ic_cinta);

            else
                holder.imgTipo.setImageResource(R.drawable.ic_teleski);

            holder.txtNombre.setText(item.nombre);
            holder.txtDesnivel.setText(item.desnivel);
            holder.txtPendiente.setText(item.pendiente);

            // Only estadoId 0 counts as closed; every other value shows the open image.
            if (item.estadoId == 0)
                holder.imgEstado.setImageResource(R.drawable.pn_cerrado);
            else
                holder.imgEstado.setImageResource(R.drawable.pn_abierto);
        }

        return convertView;

    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it affect the rows
     * shown.
     */
    public List<ParteNieve.Remontes> getItems() {
        return remontes;
    }

    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        ImageView imgTipo;
        TextView txtNombre;
        TextView txtDesnivel;
        TextView txtPendiente;
        ImageView imgEstado;
        int position;
    }

}
