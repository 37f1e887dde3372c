/*
 * Shows a slope report grouped by colour. It fills a station status line coloured by its state id,
 * the report's issue date, and an expandable list with one group per entry of
 * parteNieve.colorPistas. newInstance hands the report in as a plain field. onCreateView fills the
 * header views and attaches the list, and the inner adapter reads the same field as rows are
 * drawn. Each group header shows the colour name, its open count and a matching background; its
 * one child lists the slopes with length and an open or closed icon. A null report, or any
 * exception while filling, shows the "not available" view instead.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.views.AnimatedExpandableListView;

import java.text.SimpleDateFormat;

public class PistasFragment extends Fragment {
    /**
     * Default-locale date pattern; a Tuesday 5 February at 9:30 prints as "Tue, 5 February 09:30"
     * in English.
     */
    final private static String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

    private View vwDatos;
    private View vwNoDisponible;

    private Activity activity;
    private LayoutInflater inflater;

    /**
     * Not kept in the arguments bundle, so an instance the framework recreates on its own has null
     * here and shows the unavailable view.
     */
    private ParteNieve parteNieve;

    private AnimatedExpandableListView mPistasList;

    private TextView mTxtFechaEmision;
    private TextView mTxtEstacionEstado;

    public static PistasFragment newInstance(ParteNieve parteNieve) {
        PistasFragment fragment = new PistasFragment();
        fragment.parteNieve = parteNieve;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        View av = inflater.inflate(R.layout.fragment_pistas, container, false);

        // The adapter needs this activity for the inflater service, so it is assigned before the
        // adapter is attached.
        activity = getActivity();

        vwDatos = av.findViewById(R.id.vw_datos);
        vwNoDisponible = av.findViewById(R.id.vw_no_disponible);

        mPistasList = (AnimatedExpandableListView) av.findViewById(R.id.pistas_list);
        mTxtFechaEmision = (TextView) av.findViewById(R.id.txt_fecha_emision);
        mTxtEstacionEstado = (TextView) av.findViewById(R.id.txt_estacion_estado);

        // Without a report, only the unavailable view is shown and no adapter is attached.
        if (parteNieve != null) {
            // Any failure while filling, such as a null state text or a null issue date, falls
            // through to the catch, which hides the partially filled data view.
            try {
                vwDatos.setVisibility(View.VISIBLE);
                vwNoDisponible.setVisibility(View.GONE);

                // Replaces the "{estado}" placeholder; a null state text throws inside
                // String.replace and is handled by the catch.
                mTxtEstacionEstado.setText(getString(R.string.pn_estacion_estado).replace("{estado}",parteNieve.getEstadoestacion()));
                // Id 0 uses the closed colour, 1 the open colour, and every other id the third
                // colour.
                if (parteNieve.getEstadoestacionId() == 0) {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_cerrado));
                }
                else if (parteNieve.getEstadoestacionId() == 1) {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_abierto));
                }
                else {
                    mTxtEstacionEstado.setTextColor(getResources().getColor(R.color.pn_otros));
                }

                SimpleDateFormat sdf = new SimpleDateFormat(FECHA_EMISION_PATTERN);
                mTxtFechaEmision.setText(sdf.format(parteNieve.getFechaparte()));

                mPistasList.setAdapter(new ColoresPistasAdapter());

                // Only one group stays expanded at a time
                mPistasList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Counted from colorPistas, the same list the adapter's getGroupCount
                        // uses.
                        int count = parteNieve.colorPistas.size();

                        // Collapses every other expanded group and toggles the clicked one. With
                        // group 0 open, a click on group 2 collapses 0 and expands 2; a second
                        // click on 2 leaves none open.
                        for (int i=0; i<count; i++) {
                            if (groupPosition != i) {
                                if (mPistasList.isGroupExpanded(i))
                                    mPistasList.collapseGroupWithAnimation(i);
                            }
                            else {
                                if (mPistasList.isGroupExpanded(i))
                                    mPistasList.collapseGroupWithAnimation(i);
                                else
                                    mPistasList.expandGroupWithAnimation(i);
                            }
                        }

                        // Consuming the click keeps the list's default handling from running and
                        // reversing the animated toggle.
                        return true;
                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
                vwDatos.setVisibility(View.GONE);
                vwNoDisponible.setVisibility(View.VISIBLE);
            }
        }
        else {
            vwDatos.setVisibility(View.GONE);
            vwNoDisponible.setVisibility(View.VISIBLE);
        }

        return av;
    }

    /**
     * Groups are colorPistas entries, each with a single child that packs all of the group's
     * slopes into one LinearLayout.
     */
    public class ColoresPistasAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the group object for any childPosition, which fits the single child each
            // group has.
            return parteNieve.colorPistas.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ParteNieve.ColorPistas data = (ParteNieve.ColorPistas) getGroup(groupPosition);
            String colorNombre = data.nombre;

            LinearLayout lista;

            LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled view is reused, so its list must be emptied before rows are added again.
            if (convertView == null)
                convertView = infalInflater.inflate(R.layout.itemlist_pistas_content, null);

            lista = (LinearLayout) convertView.findViewById(R.id.vw_lista);
            // Without this, rows from the group the view showed earlier would stay above the new
            // ones.
            lista.removeAllViews();

            // The subheader precedes the rows; an empty slope list shows the subheader alone.
            lista.addView(infalInflater.inflate(R.layout.itemlist_pistas_subheader, null));

            for (int i=0; i<data.pistas.size(); i++) {
                ParteNieve.Pistas pistaData = data.pistas.get(i);

                View vwPista = infalInflater.inflate(R.layout.itemlist_pista, null);

                TextView mTxtNombrePista = (TextView) vwPista.findViewById(R.id.txt_nombre);
                TextView mTxtCalidadPista = (TextView) vwPista.findViewById(R.id.txt_calidad);
                ImageView mImgEstado = (ImageView) vwPista.findViewById(R.id.txt_espesor);

                mTxtNombrePista.setText(pistaData.nombre);
                // The length is written as text into the view whose id is txt_calidad.
                mTxtCalidadPista.setText(String.valueOf(pistaData.longitud));

                // idEstado 0 shows the closed icon; any other value shows the open icon.
                if (pistaData.idEstado == 0)
                    mImgEstado.setImageResource(R.drawable.pn_cerrado);
                else
                    mImgEstado.setImageResource(R.drawable.pn_abierto);

                lista.addView(vwPista);
            }

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Always one child, however many slopes the group contains.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return parteNieve.colorPistas.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // An empty colour list produces no groups and no headers.
            return parteNieve.colorPistas.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ParteNieve.ColorPistas data = (ParteNieve.ColorPistas) getGroup(groupPosition);
            String colorNombre = data.nombre;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.itemlist_pistas_header, null);

            TextView lblListHeader;

            lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
            // Fills the "{color}" placeholder with the group name and "{abiertas}" with its open
            // count; "Azules" with 5 open replaces both accordingly.
            lblListHeader.setText(getText(R.string.pr_pistas_color_nombre).toString().replace("{color}", colorNombre).replace("{abiertas}", String.valueOf(data.abiertas)));

            ImageView ivGroupIndicator = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
            // Expanded groups mark their indicator as selected, letting a state-dependent drawable
            // show the expanded look.
            ivGroupIndicator.setSelected(isExpanded);

            Resources res = getResources();
            // Only the four listed colours set a background; any other value keeps whatever colour
            // a recycled header already had.
            switch (data.color) {
                case VERDE: // Verde
                    convertView.setBackgroundColor(res.getColor(R.color.pn_pistas_verdes));
                    break;
                case AZUL: // Azul
                    convertView.setBackgroundColor(res.getColor(R.color.pn_pistas_azules));
                    break;
                case ROJO: // Rojo
                    convertView.setBackgroundColor(res.getColor(R.color.pn_pistas_rojas));
                    break;
                case NEGRO: // Negras
                    convertView.setBackgroundColor(res.getColor(R.color.pn_pistas_negras));
                    break;
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
    }
}
