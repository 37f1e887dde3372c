/*
 * Shows a grouped snow report (`ParteNieveAgrupado`) whose `estaciones` list holds one entry per
 * station. `onCreateView` fills the parts shared by all stations once: the banner, the issue date,
 * the first two station states, the totals and the weather icon. It also fills a spinner with the
 * station names. Picking a spinner entry stores its index in `estacion` and calls `cargaDatos`,
 * which redraws every per-station view from that entry. The banner bitmap is fetched off the main
 * thread by `DownloadImageTask`, and the button opens `PistasRemontesAgrupadoActivity` for the
 * selected index. `newInstance` must set the report before the view is created, and `onCreate`
 * must run before `onCreateView` because the banner code reads `mainApplication`.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.PistasRemontesAgrupadoActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;
import com.peltario.appAstun.views.ParteNieveDato1;
import com.peltario.appAstun.views.ParteNieveDato2;
import com.peltario.appAstun.views.ParteNieveDato3;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ParteNieveAgrupadoFragment extends Fragment {
    private MainApplication mainApplication;

    /**
     * Abbreviated weekday, day of month, full month name, then 24-hour time; names follow the
     * device's default locale, because the formatter is built without one.
     */
    private static final String FECHA_EMISION_PATTERN = "EEE, d MMMM HH:mm";
    /**
     * Decides which "not available" widget is shown when there is no report: the image when true,
     * the text otherwise. It is also forwarded to the track and lift activity.
     */
    private boolean esPrevision;

    /**
     * Set only through `newInstance`. When it is null, `onCreateView` shows the not-available
     * panel instead of the data.
     */
    private ParteNieveAgrupado parteNieve;

    private Activity activity;
    private View vwDatos;
    private View vwNoDisponible;
    private TextView txtNoDisponible;
    private ImageView imgNoDisponible;
    private TextView txtFechaEmision;
    private TextView txtEstadoAstun;
    private TextView txtEstadoCandanchu;
    private TextView txtPistasAbiertas;
    private TextView txtRemontesAbiertos;
    private TextView txtKilometros;
    private View vwMeteo;
    private LinearLayout vwList;
    private Spinner spinnerEstaciones;
    private TextView txtMeteo;
    private ParteNieveDato1 parteNieveDato1_Pistas;
    private ParteNieveDato1 parteNieveDato1_Remontes;
    private ParteNieveDato1 parteNieveDato1_Kms;
    private ParteNieveDato1 parteNieveDato1_Espesor;
    private ParteNieveDato2 parteNieveDato2_Verdes;
    private ParteNieveDato2 parteNieveDato2_Azules;
    private ParteNieveDato2 parteNieveDato2_Rojas;
    private ParteNieveDato2 parteNieveDato2_Negras;
    private ParteNieveDato3 parteNieveDato3_t0;
    private ParteNieveDato3 parteNieveDato3_t1;
    private ParteNieveDato3 parteNieveDato3_t2;
    private ParteNieveDato3 parteNieveDato3_t3;
    private ParteNieveDato3 parteNieveDato3_t4;
    private Button btnPistasRemontes;
    private View vwObservaciones;
    private TextView txtObservaciones;
    private ImageButton imgBanner;

    /**
     * Kept from `onCreateView` so that `cargaDatos` can inflate zone rows each time the spinner
     * selection changes.
     */
    private LayoutInflater layoutInflater;
    /**
     * Index into `parteNieve.estaciones`, written by the spinner listener. Both `cargaDatos` and
     * the button click read it at the moment they run, so they always follow the latest selection.
     */
    private int estacion;

    private boolean finde;

    /**
     * Assigns the report and flag straight to fields rather than to fragment arguments. The
     * returned instance therefore carries them only in memory.
     */
    public static ParteNieveAgrupadoFragment newInstance(ParteNieveAgrupado parte, boolean esPrevision) {
        ParteNieveAgrupadoFragment fragment = new ParteNieveAgrupadoFragment();
        fragment.parteNieve = parte;
        fragment.esPrevision = esPrevision;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host application object is a `MainApplication`. The instance is
        // stored because `onCreateView` reads its `resultadoConfiguracion` for the banner.
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Stored for later use by `cargaDatos`, which runs after this method returns.
        layoutInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_parte_nieve_agrupado,
                container, false);
        activity = getActivity();

        vwDatos = view.findViewById(R.id.vw_datos);
        vwNoDisponible = view.findViewById(R.id.vw_no_disponible);
        txtNoDisponible = (TextView) view.findViewById(R.id.txt_no_disponible);
        imgNoDisponible = (ImageView) view.findViewById(R.id.img_no_disponible);
        txtFechaEmision = (TextView) view.findViewById(R.id.txt_fecha_emision);
        txtEstadoAstun = (TextView) view.findViewById(R.id.txt_ast_estado);
        txtEstadoCandanchu = (TextView) view.findViewById(R.id.txt_cand_estado);
        txtPistasAbiertas = (TextView) view.findViewById(R.id.txt_pistas);
        txtRemontesAbiertos = (TextView) view.findViewById(R.id.txt_remontes);
        txtKilometros = (TextView) view.findViewById(R.id.txt_kilometros);
        vwMeteo = view.findViewById(R.id.vw_img_meteo);
        vwList = (LinearLayout) view.findViewById(R.id.vw_list);
        spinnerEstaciones = (Spinner) view.findViewById(R.id.spinner_estaciones);
        txtMeteo = (TextView) view.findViewById(R.id.txt_meteo);
        parteNieveDato1_Pistas = (ParteNieveDato1) view.findViewById(R.id.dato1_1);
        parteNieveDato1_Remontes = (ParteNieveDato1) view.findViewById(R.id.dato1_2);
        parteNieveDato1_Kms = (ParteNieveDato1) view.findViewById(R.id.dato1_3);
        parteNieveDato1_Espesor = (ParteNieveDato1) view.findViewById(R.id.dato1_4);
        parteNieveDato2_Verdes = (ParteNieveDato2) view.findViewById(R.id.dato2_1);
        parteNieveDato2_Azules = (ParteNieveDato2) view.findViewById(R.id.dato2_2);
        parteNieveDato2_Rojas = (ParteNieveDato2) view.findViewById(R.id.dato2_3);
        parteNieveDato2_Negras = (ParteNieveDato2) view.findViewById(R.id.dato2_4);
        parteNieveDato3_t0 = (ParteNieveDato3) view.findViewById(R.id.dato3_0);
        parteNieveDato3_t1 = (ParteNieveDato3) view.findViewById(R.id.dato3_1);
        parteNieveDato3_t2 = (ParteNieveDato3) view.findViewById(R.id.dato3_2);
        parteNieveDato3_t3 = (ParteNieveDato3) view.findViewById(R.id.dato3_3);
        parteNieveDato3_t4 = (ParteNieveDato3) view.findViewById(R.id.dato3_4);
        btnPistasRemontes = (Button) view.findViewById(R.id.boton_pistas_remontes2);
        vwObservaciones = view.findViewById(R.id.vw_observaciones);
        txtObservaciones = (TextView) view.findViewById(R.id.txt_observaciones);
        imgBanner = (ImageButton) view.findViewById(R.id.img_banner);

        // Everything in the try block depends on the report's shape. Any exception there, such as
        // a missing station, a null state string or an unknown icon name, falls into the catch and
        // switches to the not-available panel.
        if (parteNieve != null) {
            try {
                vwDatos.setVisibility(View.VISIBLE);
                vwNoDisponible.setVisibility(View.GONE);
                // With no banner URL the button is hidden. With one, the image is loaded
                // asynchronously, and a click handler is attached only when a link URL is
                // configured as well.
                if (!Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.parteNieveBanner)) {
                    new ParteNieveAgrupadoFragment.DownloadImageTask(imgBanner).execute(mainApplication.resultadoConfiguracion.parteNieveBanner);
                    if (!Funciones.stringNullOrEmpty(mainApplication.resultadoConfiguracion.parteNieveBannerEnlace)) {
                        imgBanner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The link is read from the configuration at click time, not
                                // captured when the listener is set.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainApplication.resultadoConfiguracion.parteNieveBannerEnlace));
                                startActivity(browserIntent);
                            }
                        });
                    }
                } else {
                    imgBanner.setVisibility(View.GONE);
                }

                // A new formatter per view creation; `SimpleDateFormat` instances are not
                // thread-safe, so one is not shared.
                SimpleDateFormat fecha = new SimpleDateFormat(FECHA_EMISION_PATTERN);
                txtFechaEmision.setText(getString(R.string.parte_fecha) + " " + fecha.format(parteNieve.getFechaparte()));

                // Indexes 0 and 1 are read directly, so the report needs at least two stations.
                // With fewer, `get(1)` throws and the catch below shows the not-available panel.
                txtEstadoAstun.setText(parteNieve.estaciones.get(0).getEstadoestacion());
                // The highlight background is applied only when the state text equals the "open"
                // string resource exactly. Any other value keeps the layout's default background.
                if (parteNieve.estaciones.get(0).getEstadoestacion().equals(getString(R.string.estacion_abierta))) {
                    txtEstadoAstun.setBackground(getResources().getDrawable(R.drawable.boton_add));
                }

                txtEstadoCandanchu.setText(parteNieve.estaciones.get(1).getEstadoestacion());
                if (parteNieve.estaciones.get(1).getEstadoestacion().equals(getString(R.string.estacion_abierta))) {
                    txtEstadoCandanchu.setBackground(getResources().getDrawable(R.drawable.boton_add));
                }


                txtPistasAbiertas.setText(String.valueOf(parteNieve.getNumPistasAbiertas()));
                txtRemontesAbiertos.setText(String.valueOf(parteNieve.getRemontesAbiertos()));
                txtKilometros.setText(parteNieve.getKilometros() + " km");
                // `Drawable.setTint` exists from API 21, so older devices keep the layout's
                // default weather background. The resource name is the state file name up to its
                // first dot, for example "abc.png" gives "abc".
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int color = getResources().getColor(R.color.white);
                    Drawable drawable = getResources().getDrawable(getIconoMeteo(parteNieve.getFicheroEstado().split("\\.")[0]));
                    drawable.setTint(color);
                    vwMeteo.setBackground(drawable);
                }

                // Spinner positions match `estaciones` indexes one to one, which lets the selected
                // position be used directly as `estacion`.
                ArrayList<String> estaciones = new ArrayList<>();
                for (int i=0; i<parteNieve.estaciones.size(); i++)
                    estaciones.add(parteNieve.estaciones.get(i).getNombreEstacion());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, estaciones);
                spinnerEstaciones.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Selection is set before the listener below is registered. Android still reports
                // the spinner's initial selection once it is laid out, and that is what first
                // calls `cargaDatos` with index 0.
                spinnerEstaciones.setSelection(0);

                btnPistasRemontes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the selected station index and the forecast flag as extras under
                        // the keys "estacion" and "esPrevision".
                        Intent intent = new Intent(getActivity(), PistasRemontesAgrupadoActivity.class);
                        intent.putExtra("estacion", estacion);
                        intent.putExtra("esPrevision", esPrevision);
                        getActivity().startActivity(intent);
                    }
                });

                // The listener runs after `onCreateView` has returned, so exceptions thrown inside
                // `cargaDatos` are not handled by the surrounding catch.
                spinnerEstaciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        estacion = i;
                        cargaDatos();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

            } catch (Exception e) {
                // Same fallback as the null-report branch, applied when the report exists but
                // cannot be displayed.
                e.printStackTrace();
                vwDatos.setVisibility(View.GONE);
                vwNoDisponible.setVisibility(View.VISIBLE);
                if (esPrevision) {
                    txtNoDisponible.setVisibility(View.GONE);
                    imgNoDisponible.setVisibility(View.VISIBLE);
                } else {
                    txtNoDisponible.setVisibility(View.VISIBLE);
                    imgNoDisponible.setVisibility(View.GONE);
                }
            }
        } else {
            // No report was supplied. Only the not-available panel is shown, and its image or text
            // form depends on `esPrevision`.
            vwDatos.setVisibility(View.GONE);
            vwNoDisponible.setVisibility(View.VISIBLE);
            if (esPrevision) {
                txtNoDisponible.setVisibility(View.GONE);
                imgNoDisponible.setVisibility(View.VISIBLE);
            } else {
                txtNoDisponible.setVisibility(View.VISIBLE);
                imgNoDisponible.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * `getIdentifier` returns 0 when no drawable has that name, and `getDrawable(0)` then throws
     * inside the try block of `onCreateView`.
     */
    private int getIconoMeteo(String nombre) {
        return getResources().getIdentifier(nombre, "drawable", getContext().getPackageName());
    }

    /**
     * Redraws every per-station widget from `parteNieve.estaciones.get(estacion)`. It relies on
     * `onCreateView` having bound all views and stored `layoutInflater`, and it is normally
     * triggered by the spinner listener.
     */
    public void cargaDatos() {
        //cabecera
        parteNieveDato1_Pistas.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).getNumPistasAbiertas()),
                String.valueOf(parteNieve.estaciones.get(estacion).getNumPistas()));
        parteNieveDato1_Remontes.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).getRemontesAbiertos()),
                String.valueOf(parteNieve.estaciones.get(estacion).getNumRemontes()));
        // Kilometres are rounded to the nearest whole number before display; 12.5 becomes 13 and
        // 12.4 becomes 12.
        parteNieveDato1_Kms.setDatos(String.valueOf((int) Math.round(parteNieve.estaciones.get(estacion).getKilometros())),
                String.valueOf((int) Math.round(parteNieve.estaciones.get(estacion).getKilometrosTotales())));
        parteNieveDato1_Espesor.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).getEspesorMinimo()),
                String.valueOf(parteNieve.estaciones.get(estacion).getEspesorMaximo()));
        // Each entry updates only the widget for its colour. A colour absent from the list leaves
        // that widget showing whatever it held before, including values from a previously selected
        // station.
        for (int i=0; i<parteNieve.estaciones.get(estacion).colorPistas.size(); i++) {
            ParteNieveAgrupadoEstacion.ColorPistas color = parteNieve.estaciones.get(estacion).colorPistas.get(i);
            switch (parteNieve.estaciones.get(estacion).colorPistas.get(i).color) {
                case VERDE:
                    parteNieveDato2_Verdes.setDatos(String.valueOf(color.abiertas),
                            String.valueOf(color.totales));
                    break;
                case AZUL:
                    parteNieveDato2_Azules.setDatos(String.valueOf(color.abiertas),
                            String.valueOf(color.totales));
                    break;
                case ROJO:
                    parteNieveDato2_Rojas.setDatos(String.valueOf(color.abiertas),
                            String.valueOf(color.totales));
                    break;
                case NEGRO:
                    parteNieveDato2_Negras.setDatos(String.valueOf(color.abiertas),
                            String.valueOf(color.totales));
                    break;
            }
        }
        parteNieveDato3_t0.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).ciAbiertos),
                String.valueOf(parteNieve.estaciones.get(estacion).ciTotales));
        parteNieveDato3_t1.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).tkAbiertos),
                String.valueOf(parteNieve.estaciones.get(estacion).tkTotales));
        parteNieveDato3_t2.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).tbsiAbiertos),
                String.valueOf(parteNieve.estaciones.get(estacion).tbsiTotales));
        // A zero total hides this widget entirely, and it is made visible again on the next
        // station that has a non-zero total.
        if (parteNieve.estaciones.get(estacion).tstriTotales == 0) {
            parteNieveDato3_t3.setVisibility(View.GONE);
        } else {
            parteNieveDato3_t3.setVisibility(View.VISIBLE);
            parteNieveDato3_t3.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).tstriAbiertos),
                    String.valueOf(parteNieve.estaciones.get(estacion).tstriTotales));
        }
        parteNieveDato3_t4.setDatos(String.valueOf(parteNieve.estaciones.get(estacion).tscuaAbiertos),
                String.valueOf(parteNieve.estaciones.get(estacion).tscuaTotales));

        //Informe tecnico
        vwList.removeAllViews();
        // The zone list is cleared first so that switching stations does not stack rows. The
        // header row is always added first, even when `estadoNieve` is empty.
        View vw = layoutInflater.inflate(R.layout.itemlist_zona_header, null);
        vwList.addView(vw);

        for (int i=0; i<parteNieve.estaciones.get(estacion).estadoNieve.size(); i++) {
            ParteNieveAgrupadoEstacion.EstadoNieve estadoNieve = parteNieve.estaciones.get(estacion).estadoNieve.get(i);
            // Each zone row is inflated without a parent and then added to `vwList` below.
            vw = layoutInflater.inflate(R.layout.itemlist_zona, null);
            TextView txtNombre = (TextView) vw.findViewById(R.id.txt_nombre);
            TextView txtCalidad = (TextView) vw.findViewById(R.id.txt_calidad);
            TextView txtEspesor = (TextView) vw.findViewById(R.id.txt_espesor);

            // Station 0 shows only the name, and station 1 shows zone with the name in
            // parentheses, for example zona "Z" and nombre "N" give "Z(N)". For any other index
            // the name keeps the layout's default text.
            if(estacion == 0)
                txtNombre.setText(estadoNieve.nombre);
            else if(estacion == 1)
                txtNombre.setText(estadoNieve.zona + "(" + estadoNieve.nombre + ")");

            txtCalidad.setText(estadoNieve.calidad);
            txtEspesor.setText(String.valueOf(estadoNieve.espesor));
            vwList.addView(vw);
        }

        //imgMeteo
        if (parteNieve.getIdParte().equals("1") || parteNieve.getIdParte().equals("2")) {
            // Reports with id "1" or "2" take the first forecast entry for every station. For
            // other ids, station 0 uses entry 1 and the rest use entry 0. An empty text hides the
            // weather block.
            if (Funciones.stringNullOrEmpty(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).prevision)) {
                vwMeteo.setVisibility(View.GONE);
            } else {
                vwMeteo.setVisibility(View.VISIBLE);
                txtMeteo.setText(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).prevision);
            }
        } else {
            // Reading entry 1 requires station 0 to have at least two forecast entries; otherwise
            // `get(1)` throws.
            if(estacion==0) {
                if (Funciones.stringNullOrEmpty(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(1).prevision)) {
                    vwMeteo.setVisibility(View.GONE);
                } else {
                    vwMeteo.setVisibility(View.VISIBLE);
                    txtMeteo.setText(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(1).prevision);
                }
            } else {
                if (Funciones.stringNullOrEmpty(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).prevision)) {
                    vwMeteo.setVisibility(View.GONE);
                } else {
                    vwMeteo.setVisibility(View.VISIBLE);
                    txtMeteo.setText(parteNieve.estaciones.get(estacion).previsionMeteorilogicas.get(0).prevision);
                }
            }
        }

        //Observaciones
        if (Funciones.stringNullOrEmpty(parteNieve.estaciones.get(estacion).getObservaciones())) {
            // An empty or null observations string hides the whole block, so no blank box is left
            // on screen.
            vwObservaciones.setVisibility(View.GONE);
        } else {
            vwObservaciones.setVisibility(View.VISIBLE);
            txtObservaciones.setText(parteNieve.estaciones.get(estacion).getObservaciones());
        }
    }

    /**
     * Inner class so it can live in the fragment. It takes the target view in its constructor and
     * sets the bitmap once the download finishes.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) { this.bmImage = bmImage; }

        /**
         * Only the first URL is used. On any failure, whether an invalid URL, a network error or
         * an undecodable stream, the error is logged and null is returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread after the download. A null result clears the image instead of
         * keeping a previous one.
         */
        protected void onPostExecute(Bitmap result) {
            this.bmImage.setImageBitmap(result);
        }
    }
}
