/*
 * Shows one card per CuantoMeQueda record in a RecyclerView. onCreateViewHolder inflates the card
 * layout, and ViewHolder looks up its text views once. onBindViewHolder then fills those views
 * from the record at that position, writing "-" for each missing value. The list passed to the
 * constructor is kept by reference, so getItemCount and getItem read it as it stands at call time.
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
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.CuantoMeQueda;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter del listado de CuantoMeQueda
 * @see List
 */
public class CuantoMeQuedaAdapter extends RecyclerView.Adapter<CuantoMeQuedaAdapter.ViewHolder> {

    /**
     * Day, month and four-digit year separated by slashes, with two digits each for day and month.
     */
    private static final String DATETIME_PATTERN = "dd/MM/yyyy";
    /**
     * One formatter, built once and shared by every row bound by every instance, using the
     * device's default locale.
     */
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);

    /**
     * Backing rows, kept by reference and never copied or changed here, so whoever edits the list
     * must notify the adapter afterwards.
     */
    private List<CuantoMeQueda> mDataset;
    private Context context;
    private Resources resources;
    private MainApplication mainApplication;

    /**
     * Constructor de la clase
     * @param mainApplication MainApplication
     * @param context Context
     * @param recyclerList List<CuantoMeQueda>
     */
    public CuantoMeQuedaAdapter(MainApplication mainApplication, Context context, List<CuantoMeQueda> recyclerList) {
        this.context = context;
        this.mDataset = recyclerList;

        resources = context.getResources();
        this.mainApplication = mainApplication;
    }

    /**
     * Setea el layout del adapter
     * @param parent ViewGroup
     * @param viewType int
     * @return ViewHolder
     */
    @Override
    public CuantoMeQuedaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so its layout params apply.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.itemlist_quanto_me_queda, parent, false);

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        CuantoMeQueda queda = mDataset.get(position);

        holder.mTxtProducto.setText(queda.producto);
        // Each date is formatted only when present; a null date shows "-".
        holder.mTxtFechaCompra.setText(queda.fechaCompra != null ? DATETIME_FORMAT.format(queda.fechaCompra) : "-");
        holder.mTxtFechaDesde.setText(queda.validoDesde != null ? DATETIME_FORMAT.format(queda.validoDesde) : "-");
        holder.mTxtFechaHasta.setText(queda.validoHasta != null ? DATETIME_FORMAT.format(queda.validoHasta) : "-");
        // disponible and diasComprados are strings, so both null and empty fall back to "-"; the
        // day counts below are boxed numbers, so only null does.
        holder.mTxtDisponible.setText(!Funciones.stringNullOrEmpty(queda.disponible) ? queda.disponible : "-");
        holder.mTxtComprados.setText(!Funciones.stringNullOrEmpty(queda.diasComprados) ? queda.diasComprados : "-");
        holder.mTxtUsados.setText(queda.diasUsados != null ? String.valueOf(queda.diasUsados) : "-");
        holder.mTxtCaducados.setText(queda.diasCaducados != null ? String.valueOf(queda.diasCaducados) : "-");

        // seguroExtensionUso is a Boolean with three states: true and false pick a localized
        // string resource, and null shows "-".
        if (queda.seguroExtensionUso != null) {
            holder.mTxtSeguroExtension.setText(queda.seguroExtensionUso ? R.string.cmq_seguro_si : R.string.cmq_seguro_no);
        } else {
            holder.mTxtSeguroExtension.setText("-");
        }

        // Both branches set visibility because a recycled holder may still carry the hidden or
        // shown state of an earlier row.
        if (Funciones.stringNullOrEmpty(queda.info)) {
            holder.mTxtInfo.setVisibility(View.GONE);
        } else {
            holder.mTxtInfo.setVisibility(View.VISIBLE);
            holder.mTxtInfo.setText(queda.info);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CardView mCardView;
        public TextView mTxtProducto;
        public TextView mTxtFechaCompra;
        public TextView mTxtFechaDesde;
        public TextView mTxtFechaHasta;
        public TextView mTxtDisponible;
        public TextView mTxtComprados;
        public TextView mTxtUsados;
        public TextView mTxtCaducados;
        public TextView mTxtSeguroExtension;
        public TextView mTxtInfo;

        /**
         * Looks each view up once per holder so that binding does no view searches.
         */
        public ViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTxtProducto = (TextView) v.findViewById(R.id.txt_producto);
            mTxtFechaCompra = (TextView) v.findViewById(R.id.txt_fecha_compra);
            mTxtFechaDesde = (TextView) v.findViewById(R.id.txt_valido_desde);
            mTxtFechaHasta = (TextView) v.findViewById(R.id.txt_valido_hasta);
            mTxtDisponible = (TextView) v.findViewById(R.id.txt_disponible);
            mTxtComprados = (TextView) v.findViewById(R.id.txt_comprados);
            mTxtUsados = (TextView) v.findViewById(R.id.txt_usados);
            mTxtCaducados = (TextView) v.findViewById(R.id.txt_caducados);
            mTxtSeguroExtension = (TextView) v.findViewById(R.id.txt_seguro_extension);
            mTxtInfo = (TextView) v.findViewById(R.id.txt_info);
        }
    }

    /**
     * Returns the row at position, or null when there is no list or the position is past the end;
     * with 3 rows, position 3 gives null because 3 > 3 - 1.
     */
    public CuantoMeQueda getItem(int position) {
        if (this.mDataset!= null && position <= this.mDataset.size()-1) {
            return this.mDataset.get(position);
        } else {
            return null;
        }
    }
}
