/*
 * Shows a grouped slope report: a station status line coloured by its state id, the report's issue
 * date, and an expandable list with one group per entry of parteNieve.pistasItinerarios. The
 * report reaches the fragment only through newInstance. onCreateView reads it to fill the header
 * views and attach the list. The inner adapter reads the same field whenever a row is drawn. Each
 * group header shows a name, an open count and a background chosen by colour, and the group's
 * single child lists every slope in it. When the report is null, or filling the views throws, the
 * "not available" view replaces the data view.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;
import com.peltario.appAstun.views.AnimatedExpandableListView;

import java.text.SimpleDateFormat;

public class PistasAgrupadoFragment extends Fragment {
    /**
     * SimpleDateFormat pattern in the default locale: abbreviated weekday, day without padding,
     * full month name, 24-hour time; a Tuesday 5 February at 9:30 prints as "Tue, 5 February
     * 09:30" in English.
     */
    final private static String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";

    private View vwDatos;
    private View vwNoDisponible;

    private Activity activity;
    private LayoutInflater inflater;

    /**
     * Set only by newInstance and never stored in the arguments bundle, so an instance the
     * framework recreates through the no-argument constructor starts with null here and shows the
     * unavailable view.
     */
    private ParteNieveAgrupadoEstacion parteNieve;

    private AnimatedExpandableListView mPistasList;

    private TextView mTxtFechaEmision;
    private TextView mTxtEstacionEstado;

    private int estacion;

    public static PistasAgrupadoFragment newInstance(ParteNieveAgrupadoEstacion parteNieve) {
        PistasAgrupadoFragment fragment = new PistasAgrupadoFragment();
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

        // Kept so the adapter can fetch the inflater service; the adapter's view methods depend on
        // it being assigned here before the list draws.
        activity = getActivity();

        vwDatos = av.findViewById(R.id.vw_datos);
        vwNoDisponible = av.findViewById(R.id.vw_no_disponible);

        mPistasList = (AnimatedExpandableListView) av.findViewById(R.id.pistas_list);
        mTxtFechaEmision = (TextView) av.findViewById(R.id.txt_fecha_emision);
        mTxtEstacionEstado = (TextView) av.findViewById(R.id.txt_estacion_estado);

        // A null report skips all filling and shows only the unavailable view.
        if (parteNieve != null) {
            // Any exception while filling, such as a null state text or a null issue date,
            // switches to the unavailable view, so half-filled views are never left on screen.
            try {
                vwDatos.setVisibility(View.VISIBLE);
                vwNoDisponible.setVisibility(View.GONE);

                // The "{estado}" placeholder in the string resource is replaced by the state text;
                // a null state text makes String.replace throw, which lands in the catch below.
                mTxtEstacionEstado.setText(getString(R.string.pn_estacion_estado).replace("{estado}",parteNieve.getEstadoestacion()));
                // State id 0 takes the closed colour, 1 the open colour, and any other id the
                // third colour.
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

                // The adapter reads parteNieve lazily, so groups reflect the report at the moment
                // each row is drawn.
                mPistasList.setAdapter(new ColoresPistasAdapter());

                // Only one group stays expanded at a time
                mPistasList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Uses the same list as getGroupCount, so the loop covers exactly the
                        // groups the adapter exposes.
                        int count = parteNieve.pistasItinerarios.size();

                        // Other expanded groups collapse, and the clicked one toggles. With group
                        // 1 open, a click on group 3 collapses 1 and expands 3; a second click on
                        // 3 collapses it and leaves nothing open.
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

                        // Returning true consumes the click, so the list's own expand/collapse
                        // does not run and undo the toggle done above.
                        return true;
                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
                Log.wtf("prueba","ex: " + ex);
                // Hides the data view even if some of its parts were already filled before the
                // failure.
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
     * Each group is one pistasItinerarios entry and always has exactly one child. That child is a
     * single view holding one row per slope, so expanding a group reveals its whole slope list as
     * one block.
     */
    public class ColoresPistasAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // childPosition is ignored and the group object is returned, which matches the single
            // child per group.
            return parteNieve.pistasItinerarios.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ParteNieveAgrupadoEstacion.PistasItinerarios data = (ParteNieveAgrupadoEstacion.PistasItinerarios) getGroup(groupPosition);
            String colorNombre = data.nombre;

            LinearLayout lista;

            LayoutInflater infalInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled child view is reused, which makes clearing it below required.
            if (convertView == null)
                convertView = infalInflater.inflate(R.layout.itemlist_pistas_content, null);

            lista = (LinearLayout) convertView.findViewById(R.id.vw_lista);
            // Without clearing, a reused view would keep the rows of the group it showed before
            // and the new rows would pile on top.
            lista.removeAllViews();

            // The subheader always comes first; a group with an empty slope list shows only the
            // subheader.
            lista.addView(infalInflater.inflate(R.layout.itemlist_pistas_subheader, null));

            for (int i=0; i<data.pistas.size(); i++) {
                ParteNieveAgrupadoEstacion.Pistas pistaData = data.pistas.get(i);

                View vwPista = infalInflater.inflate(R.layout.itemlist_pista, null);

                TextView mTxtNombrePista = (TextView) vwPista.findViewById(R.id.txt_nombre);
                TextView mTxtCalidadPista = (TextView) vwPista.findViewById(R.id.txt_calidad);
                ImageView mImgEstado = (ImageView) vwPista.findViewById(R.id.txt_espesor);

                mTxtNombrePista.setText(pistaData.nombre);
                // The numeric longitud is shown as plain text in the view with id txt_calidad.
                mTxtCalidadPista.setText(String.valueOf(pistaData.longitud));

                // idEstado 0 shows the closed icon, and every other value shows the open icon.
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
            // One child per group, regardless of how many slopes the group holds.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return parteNieve.pistasItinerarios.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // An empty list yields no groups, and the click handler's loop then does nothing.
            return parteNieve.pistasItinerarios.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ParteNieveAgrupadoEstacion.PistasItinerarios data = (ParteNieveAgrupadoEstacion.PistasItinerarios) getGroup(groupPosition);
            String colorNombre = data.nombre;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null)
                convertView = inflater.inflate(R.layout.itemlist_pistas_header, null);

            TextView lblListHeader;

            // Nombre color y pistas abiertas
            lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
            // Fills the "{color}" and "{abiertas}" placeholders; for a group named "Rojas" with 3
            // open, both are replaced with those values.
            lblListHeader.setText(getText(R.string.pr_pistas_color_nombre).toString().replace("{color}", colorNombre).replace("{abiertas}", String.valueOf(data.abiertas)));

            // Matches the word's gender to the group name. Only a name exactly equal to
            // "Itinerarios" (case-sensitive) turns "Abiertas" into "Abiertos"; any other name
            // turns "Abiertos" into "Abiertas". Nothing changes when the template holds neither
            // word.
            if (data.nombre.equals("Itinerarios")) {
                lblListHeader.setText(lblListHeader.getText().toString().replace("Abiertas","Abiertos"));
            }
            else {
                lblListHeader.setText(lblListHeader.getText().toString().replace("Abiertos","Abiertas"));
            }

            ImageView ivGroupIndicator = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
            // The indicator's selected state mirrors whether the group is expanded, so a
            // state-based drawable can flip with it.
            ivGroupIndicator.setSelected(isExpanded);

            Resources res = getResources();
            // AMARILLO covers the itinerary group. A colour with no case leaves the background
            // untouched, so a recycled header would keep the previous group's colour.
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
                case AMARILLO: // Itinerarios
                    convertView.setBackgroundColor(res.getColor(R.color.pn_itinerarios));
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
            // Lets taps on the single child row be handled as selectable items.
            return true;
        }
    }
}
