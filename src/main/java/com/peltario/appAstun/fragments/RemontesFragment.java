/*
 * Shows a snow report's lift table. newInstance hands in a ParteNieve, and onCreateView fills in
 * the station status, the issue time and the count of open lifts over total lifts. It then builds
 * the table directly in a LinearLayout: one header, then for each zone a sector row followed by
 * that zone's lift rows. A missing report, or any exception while filling, swaps the data view for
 * the not-available view.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.RemontesAdapter;
import com.peltario.appAstun.objects.ParteNieve;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RemontesFragment extends Fragment {
    /**
     * Gives an abbreviated day name, the day of the month, the full month name and a 24-hour time;
     * the SimpleDateFormat gets no Locale, so names come out in the device's default language.
     */
    private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

    private View vwDatos;
    private View vwNoDisponible;
    private LinearLayout mLvwRemontes;
    private RemontesAdapter remontesAdapter;
    private TextView mTxtFechaEmision;
    private TextView mTxtEstacionEstado;
    private TextView mTxtTotalRemontes;

    private ParteNieve parteNieve;
    private LayoutInflater inflater;
    private Activity activity;


    /**
     * The report is kept in a field, not in the arguments bundle, so an instance the system
     * rebuilds through the no-argument constructor has a null report and takes the not-available
     * branch.
     */
    public static RemontesFragment newInstance(ParteNieve p) {
        RemontesFragment remontesFragment = new RemontesFragment();
        remontesFragment.parteNieve = p;
        return remontesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View remontesView = inflater.inflate(R.layout.fragment_remontes, container, false);
        activity = getActivity();

        vwDatos = remontesView.findViewById(R.id.vw_datos);
        vwNoDisponible = remontesView.findViewById(R.id.vw_no_disponible);

        mLvwRemontes = (LinearLayout) remontesView.findViewById(R.id.lv_remontes);
        mLvwRemontes.setScrollContainer(false);

        mTxtFechaEmision = (TextView) remontesView.findViewById(R.id.txt_fecha_emision);
        mTxtEstacionEstado = (TextView) remontesView.findViewById(R.id.txt_estacion_estado);
        mTxtTotalRemontes = (TextView) remontesView.findViewById(R.id.txt_total_remontes);

        if (parteNieve != null) {
            try {
                vwDatos.setVisibility(View.VISIBLE);
                vwNoDisponible.setVisibility(View.GONE);

                // The adapter is not attached to any view here; it only supplies items and builds
                // rows through getView below.
                remontesAdapter = new RemontesAdapter(activity, parteNieve.remontes);

                String estado = parteNieve.getEstadoestacion();
                // The localized template has an {estado} placeholder that is replaced by the
                // status text; a null status makes String.replace throw, which lands in the catch
                // below.
                mTxtEstacionEstado.setText(getString(R.string.pn_estacion_estado).replace("{estado}", estado));

                // Status id 0 gets the closed color, 1 the open color, and any other id the third
                // color.
                if (parteNieve.getEstadoestacionId() == 0) {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_cerrado));
                } else if (parteNieve.getEstadoestacionId() == 1) {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_abierto));
                } else {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_otros));
                }

                final SimpleDateFormat fechaEmisionFormat = new SimpleDateFormat(FECHA_EMISION_PATTERN);
                String fechaActualizacion = fechaEmisionFormat.format(parteNieve.getFechaparte());

                mTxtFechaEmision.setText(fechaActualizacion);

                // Open over total, so 5 open lifts out of 12 gives "5/12".
                mTxtTotalRemontes.setText(String.valueOf(parteNieve.getRemontesAbiertos()).concat("/").concat(String.valueOf(parteNieve.getNumRemontes())));

                // Separo los remontes por zonas
                List<String> zonas = new ArrayList<>();
                // Zones are kept in order of first appearance: items in zones A, B, A give the
                // list [A, B].
                final int count = remontesAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (!zonas.contains(remontesAdapter.getItem(i).zona)) {
                        zonas.add(remontesAdapter.getItem(i).zona);
                    }
                }
                // Preparo la cabecera de la tabla
                View header = inflater.inflate(R.layout.itemlist_remonte_header, mLvwRemontes, false);
                mLvwRemontes.addView(header);

                for (int i = 0; i < zonas.size(); i++) {

                    View zona = inflater.inflate(R.layout.itemlist_remonte_sector, mLvwRemontes, false);
                    TextView mTxtNombre = (TextView) zona.findViewById(R.id.txt_nombre);
                    mTxtNombre.setText(zonas.get(i));
                    mLvwRemontes.addView(zona);

                    // Every zone rescans all items, so rows keep adapter order within their zone:
                    // zones A, B, A give header, A, item 0, item 2, B, item 1. No view is offered
                    // for reuse, so each row is its own view.
                    for (int j = 0; j < count; j++) {
                        if (remontesAdapter.getItem(j).zona.equals(zonas.get(i))) {
                            View item = remontesAdapter.getView(j, null, mLvwRemontes);
                            mLvwRemontes.addView(item);
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure hides the whole data view; rows already added to the table stay in
                // it but are not visible.
                e.printStackTrace();

                vwDatos.setVisibility(View.GONE);
                vwNoDisponible.setVisibility(View.VISIBLE);
            }

        } else {
            vwDatos.setVisibility(View.GONE);
            vwNoDisponible.setVisibility(View.VISIBLE);
        }


        return remontesView;
    }
}
