/*
 * Backs a list of lifts from a ParteNieveAgrupadoEstacion report, using the same itemlist_remonte
 * rows and ViewHolder recycling as the lift adapter for single reports. The difference is that the
 * icon is chosen from the numeric iconoId rather than the description text. Each row shows name,
 * vertical drop and slope, plus an open or closed image depending on estadoId. A null list is
 * reported as one row whose item is null, so that row stays as inflated with no data.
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
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;

import java.util.List;

public class RemontesAgrupadoAdapter extends BaseAdapter {

    public static final String DESC_TELESKI = "Telesquí";
    public static final String DESC_BIPLAZA = "Biplaza";
    public static final String DESC_CUADRIPLAZA = "Cuatriplaza";
    public static final String DESC_CINTA = "Cinta";

    private Context context;
    private LayoutInflater inflater;
    private List<ParteNieveAgrupadoEstacion.Remontes> remontes;

    public RemontesAgrupadoAdapter(Context context, List<ParteNieveAgrupadoEstacion.Remontes> remontes) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.remontes = remontes;
    }

    @Override
    public int getCount() {
        // A null list still yields one row; getItem then returns null and getView binds nothing to
        // it.
        if (this.remontes != null)
            return this.remontes.size();
        else
            return 1;
    }

    @Override
    public ParteNieveAgrupadoEstacion.Remontes getItem(int position) {
        // Returns null when the list is null, so getView skips binding.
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
        // holder from its tag.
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

        ParteNieveAgrupadoEstacion.Remontes item = getItem(position);

        if (item != null) {

            holder.imgTipo.setVisibility(View.VISIBLE);

            // Only iconoId values 0 to 4 set an icon. For any other value no image is set here, so
            // a recycled row keeps the icon it showed for its previous item.
            if (item.iconoId == 2)
                holder.imgTipo.setImageResource(R.drawable.ic_telesilla_2);

            else if (item.iconoId == 4)
                holder.imgTipo.setImageResource(R.drawable.ic_telesilla_4);

            else if (item.iconoId == 0)
                holder.imgTipo.setImageResource(R.drawable.ic_cinta);

            else if (item.iconoId == 3)
                holder.imgTipo.setImageResource(R.drawable.ic_telesilla_3);

            else if (item.iconoId == 1)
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
    public List<ParteNieveAgrupadoEstacion.Remontes> getItems() {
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
