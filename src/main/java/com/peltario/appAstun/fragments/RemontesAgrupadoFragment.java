/*
 * Renders a grouped lift report for one station from the ParteNieveAgrupadoEstacion passed to
 * newInstance. The header shows the station state in a colour chosen by its state id, the report
 * time, and open lifts over total lifts. The lift list is built by hand inside a LinearLayout: a
 * header row, then for each zona a sector row followed by the rows RemontesAgrupadoAdapter builds
 * for the lifts in it. With no report, or if anything throws while building, the data view is
 * hidden and the not-available view is shown.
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
import com.peltario.appAstun.adapters.RemontesAgrupadoAdapter;
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RemontesAgrupadoFragment extends Fragment {

    /**
     * Weekday, day, full month name and 24-hour time, formatted in the device's default locale.
     */
    private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

    private Activity activity;

    //Recursos
    private LinearLayout mLvwRemontes;

    private View vwDatos;
    private View vwNoDisponible;

    //Componentes
    private TextView mTxtFechaEmision, mTxtEstacionEstado, mTxtTotalRemontes;

    //Datos
    private RemontesAgrupadoAdapter remontesAdapter;
    private LayoutInflater inflater;

    /**
     * Kept in a plain field, not the arguments bundle. A fragment the system recreates through the
     * empty constructor therefore has no report and shows the not-available view.
     */
    private ParteNieveAgrupadoEstacion parteNieve;

    public RemontesAgrupadoFragment() {
    }

    public static RemontesAgrupadoFragment newInstance(ParteNieveAgrupadoEstacion parteNieve) {
        RemontesAgrupadoFragment f = new RemontesAgrupadoFragment();
        f.parteNieve = parteNieve;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View root = inflater.inflate(R.layout.fragment_remontes, container, false);

        activity = getActivity();

        vwDatos = root.findViewById(R.id.vw_datos);
        vwNoDisponible = root.findViewById(R.id.vw_no_disponible);

        //Recursos
        mLvwRemontes = root.findViewById(R.id.lv_remontes);
        // Rows are added straight into this LinearLayout rather than a recycling list, so every
        // row is built at once.
        mLvwRemontes.setScrollContainer(false);
        //Carga cabecera
        mTxtFechaEmision = root.findViewById(R.id.txt_fecha_emision);
        mTxtEstacionEstado = root.findViewById(R.id.txt_estacion_estado);
        mTxtTotalRemontes = root.findViewById(R.id.txt_total_remontes);
        try {
            if (parteNieve != null) {
                vwDatos.setVisibility(View.VISIBLE);
                vwNoDisponible.setVisibility(View.GONE);

                remontesAdapter = new RemontesAgrupadoAdapter(activity, parteNieve.remontes);
                // The string resource holds a {estado} placeholder, which is replaced with the
                // state name.
                mTxtEstacionEstado.setText(getString(R.string.pn_estacion_estado)
                        .replace("{estado}", parteNieve.getEstadoestacion()));
                //Estado en colores: 0 cerrado, 1 abierto
                if (parteNieve.getEstadoestacionId() == 0) {
                    mTxtEstacionEstado.setTextColor(getResources()
                            .getColor(R.color.pn_cerrado));
                } else if (parteNieve.getEstadoestacionId() == 1) {
                    mTxtEstacionEstado.setTextColor(getResources()
                            .getColor(R.color.pn_abierto));
                } else {
                    mTxtEstacionEstado.setTextColor(getResources()
                            .getColor(R.color.pn_otros));
                }

                SimpleDateFormat sdf = new SimpleDateFormat(FECHA_EMISION_PATTERN);
                mTxtFechaEmision.setText(sdf.format(parteNieve.getFechaparte()));

                // For example, 12 open lifts out of 20 shows as "12/20".
                mTxtTotalRemontes.setText(String.valueOf(parteNieve.getRemontesAbiertos())
                        .concat("/")
                        .concat(String.valueOf(parteNieve.getNumRemontes())));

                //Listado
                //Obtener sectores
                List<String> sectores = new ArrayList<>();
                // Collects each distinct zona in order of first appearance; zonas A, B, A give
                // sectors [A, B].
                int remontesSize = remontesAdapter.getCount();
                for (int i = 0; i < remontesSize; i++) {
                    if (!sectores.contains(remontesAdapter.getItem(i).zona)) {
                        sectores.add(remontesAdapter.getItem(i).zona);
                    }
                }

                //Añadir cabecera listado
                View vw = inflater.inflate(R.layout.itemlist_remonte_header, mLvwRemontes, false);
                mLvwRemontes.addView(vw);

                // Each sector rescans all lifts, so rows keep adapter order within a sector. With
                // the zonas above, the list reads header, A, lift 0, lift 2, B, lift 1.
                for (int i = 0; i < sectores.size(); i++) {
                    vw = inflater.inflate(R.layout.itemlist_remonte_sector, mLvwRemontes, false);
                    ((TextView) vw.findViewById(R.id.txt_nombre)).setText(sectores.get(i));
                    mLvwRemontes.addView(vw);

                    for (int ii = 0; ii < remontesSize; ii++) {
                        if (remontesAdapter.getItem(ii).zona.equals(sectores.get(i))) {
                            // getView is called with no view to reuse, so the adapter builds a new
                            // row for each lift.
                            vw = remontesAdapter.getView(ii, null, mLvwRemontes);
                            mLvwRemontes.addView(vw);
                        }
                    }
                }
            } else {
                vwDatos.setVisibility(View.GONE);
                vwNoDisponible.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            vwDatos.setVisibility(View.GONE);
            vwNoDisponible.setVisibility(View.VISIBLE);
        }


        return root;
    }
}
