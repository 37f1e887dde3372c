/*
 * Drives a restaurant booking screen where the user picks a date, a time and then a restaurant.
 * Each change reloads data from WebService on a background thread and posts the result back with
 * runOnUiThread. onCreateView sets the date to today and, through cargaHora, the time to about an
 * hour ahead, then loads the restaurant grid. Tapping a restaurant calls cargaCategorias, which
 * swaps the grid for that restaurant's product categories. The date is held in fecha, but the time
 * is read back from the btnHora label, so that label must be filled before the first
 * cargaRestaurantes. Both loaders share the restaurants list and index it by the tapped position.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.adapters.CategoriaProductosRestauracionAdapter;
import com.peltario.appAstun.adapters.RestaurantesAdapter;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.CategoriasProductos;
import com.peltario.appAstun.webservice.model.RespuestaProductosRestauracion;
import com.peltario.appAstun.webservice.model.RespuestaRestaurantes;
import com.peltario.appAstun.webservice.model.Restaurante;

import java.util.Date;
import java.util.List;

public class RestauranteFragment extends Fragment {

    private
    List<Restaurante> restaurantes;
    private List<CategoriasProductos> categoriasProductos;
    private RecyclerView recyclerRestaurantes;
    private RecyclerView recyclerCategorias;
    /**
     * Step in minutes that cargaHora uses to round the default time up.
     */
    private static final int TIME_PICKER_INTERVAL = 15;
    private LinearLayoutManager layoutManager;
    private String fecha;
    /**
     * Replaced in onCreateView by the value newInstance stored under "numero", then handed to both
     * adapters.
     */
    private String numero = "-1";
    /**
     * These three are static, so each onCreateView points them at the newest instance's views; the
     * time dialog and the worker thread reach btnHora through the class, not through an instance.
     */
    public static Button btnFecha;
    public static TextView btnHora;
    public static TextView txtRestaurantesDisponibles;
    private Button btnRestaurante;
    private TextView txtSel;
    /**
     * Count of restaurants whose permitido is not true; it is increased on the worker thread and
     * reset to zero on the UI thread once the banner is decided.
     */
    private int disponibles=0;
    private MainApplication mainApplication;


    private LayoutInflater inflater;
    private Activity activity;
    private boolean mIgnoreEvent = false;

    /**
     * The number goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static RestauranteFragment newInstance(String cli) {
        RestauranteFragment restaurantesFragments = new RestauranteFragment();
        final Bundle bundle = new Bundle();

        bundle.putString("numero", cli);
        restaurantesFragments.setArguments(bundle);

        return restaurantesFragments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity's application must be MainApplication; it supplies the login ticket
        // and the bookable date range.
        mainApplication = (MainApplication) getActivity().getApplication();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_restaurante, container, false);

        Date fechaDate = new Date();
        // Date's getters give a 0-based month and a year counted from 1900, hence the +1 and
        // +1900; the text is day/month/year with no zero padding, the same shape the date dialog
        // writes.
        fecha = fechaDate.getDate() + "/" + (fechaDate.getMonth() + 1) + "/" + (fechaDate.getYear() + 1900);


        numero = getArguments().getString("numero");

        recyclerRestaurantes = (RecyclerView) view.findViewById(R.id.recycler_restaurantes);
        recyclerCategorias = (RecyclerView) view.findViewById(R.id.recycler_categorias);
        // INVISIBLE, not GONE, keeps the category list's space in the layout while the grid is
        // shown.
        recyclerCategorias.setVisibility(View.INVISIBLE);

        txtSel = (TextView) view.findViewById(R.id.txt_sel);

        // Obtengo el botón de fecha
        btnFecha = (Button) view.findViewById(R.id.btn_fecha);
        btnHora = (TextView) view.findViewById(R.id.btn_hora);
        btnRestaurante = (Button) view.findViewById(R.id.btn_restaurante);
        txtRestaurantesDisponibles = (TextView) view.findViewById(R.id.txt_restaurantes_no_disponibles);
        txtRestaurantesDisponibles.setVisibility(View.GONE);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        txtRestaurantesDisponibles.setBackground(getResources().getDrawable(R.drawable.ic_banner_restauracion));


        txtSel.setVisibility(View.GONE);


        LinearLayoutManager layoutManagerCat = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerCategorias.setLayoutManager(layoutManagerCat);
        // Restaurants are laid out as a two-column grid.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerRestaurantes.setLayoutManager(layoutManager);


        btnRestaurante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns from categories to the grid and reloads it for the current date and
                // time.
                recyclerCategorias.setVisibility(View.INVISIBLE);
                recyclerRestaurantes.setVisibility(View.VISIBLE);
                btnRestaurante.setText("Seleccione Restaurante");
                cargaRestaurantes();
            }
        });

        btnHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertHora = new AlertDialog.Builder(getContext());
                // The cast needs the hosting context to be GrillaActivity; any other host throws
                // ClassCastException here.
                LayoutInflater inflater = ((GrillaActivity) getContext()).getLayoutInflater();
                View view = inflater.inflate(R.layout.alert_window_hora, null);
                alertHora.setView(view);
                alertHora.setTitle("Selecciona la hora");

                final Spinner spinnerHora = (Spinner) view.findViewById(R.id.spinner_hora);
                final Spinner spinnerMinuto = (Spinner) view.findViewById(R.id.spinner_minuto);
                final Spinner spinnerModo = (Spinner) view.findViewById(R.id.spinner_modo);
                spinnerHora.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.horas)));
                spinnerMinuto.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.minutos)));
                spinnerModo.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.modo)));
                alertHora.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the label as hour:minute followed by the mode entry, the same
                        // shape cargaHora produces, because cargaRestaurantes sends this text as
                        // the time.
                        RestauranteFragment.btnHora.setText(spinnerHora.getSelectedItem().toString() + ":" + spinnerMinuto.getSelectedItem().toString() + " " + spinnerModo.getSelectedItem().toString());
                        cargaRestaurantes();
                    }
                });
                // Cancel leaves the label and the loaded data unchanged.
                alertHora.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertHora.show();
            }

        });

        btnFecha.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                final DatePicker dp = new DatePicker(builder.getContext());
                dp.setCalendarViewShown(false);
                // Needs mainApplication.resultadoConfiguracion to be loaded; the picker is limited
                // to the range from its fechaInicio to its fechaFin.
                dp.setMinDate(mainApplication.resultadoConfiguracion.fechaInicio.getTime());
                dp.setMaxDate(mainApplication.resultadoConfiguracion.fechaFin.getTime());
                builder.setView(dp);
                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are also 0-based, so the +1 keeps the same
                        // day/month/year format as the default.
                        fecha = dp.getDayOfMonth() + "/" + (dp.getMonth() + 1) + "/" + dp.getYear();
                        btnFecha.setText(fecha);
                        recyclerCategorias.setVisibility(View.INVISIBLE);
                        recyclerRestaurantes.setVisibility(View.VISIBLE);
                        btnRestaurante.setText("Seleccione Restaurante");
                        cargaRestaurantes();

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.show();
            }

        });

        // Order matters: the first load reads the time from btnHora, so cargaHora fills it first.
        cargaHora();
        btnFecha.setText(fecha);

        cargaRestaurantes();

        return view;
    }

    public void cargaRestaurantes() {
        // Each call starts its own thread; if calls overlap, each one posts its own adapter, and
        // the one that finishes last stays on screen.
        new Thread(new Runnable() {

            public void run() {
                // The request gets the day/month/year date, a space and the time label, for
                // example a date followed by "3:30 pm".
                String fechaHora = fecha + " " + RestauranteFragment.btnHora.getText().toString();
                RespuestaRestaurantes respuestaRestaurantes = WebService.getRestaurantes(mainApplication.getLoginPersist().ticket, fechaHora);
                // A failed request (null) leaves the grid as it was.
                if (respuestaRestaurantes == null) return;
                // Replaces the shared list that cargaCategorias later indexes by the tapped
                // position.
                restaurantes = respuestaRestaurantes.resultado.restaurantes;
                for (int i = 0; i < restaurantes.size(); i++) {
                    if (restaurantes.get(i).permitido != true)
                        disponibles++;
                }

                // getActivity() is null once the fragment is detached, and then the result is
                // dropped without touching any view.
                final Activity actividad = getActivity();
                if (actividad != null) {
                    final RestaurantesAdapter restaurantesAdapter = new RestaurantesAdapter(mainApplication, actividad, restaurantes, numero, fecha, new ListItemClickListener() {
                        @Override
                        public void onRetryClick(View view, int position) {

                            // The position indexes the restaurants field as it stands when the tap
                            // happens.
                            cargaCategorias(position);
                        }
                    });
                    actividad.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The banner shows when no restaurant is permitted, and also
                                    // for an empty list, where 0 equals 0.
                                    if (disponibles == restaurantes.size()) {
                                        txtRestaurantesDisponibles.setVisibility(View.VISIBLE);
                                    } else {
                                        txtRestaurantesDisponibles.setVisibility(View.GONE);
                                    }

                                    recyclerRestaurantes.setAdapter(restaurantesAdapter);
                                    // Reset here, after the count is used, so the next load counts
                                    // from zero.
                                    disponibles = 0;

                                }
                            }

                    );
                }
            }


        }).start();
    }

    public void cargaCategorias(final int position) {
        new Thread(new Runnable() {

            public void run() {
                // Categories depend on the picked date and the restaurant's id; the time goes only
                // to the adapter below.
                RespuestaProductosRestauracion productosRestauracion =  WebService.getProductosRestauracion(mainApplication.getLoginPersist().ticket, fecha, restaurantes.get(position).restauranteId.intValue());
                // If the fragment has left its activity while the request ran, nothing is shown.
                final GrillaActivity grilla = (GrillaActivity) getContext();
                if (grilla == null) return;
                if (productosRestauracion != null) {
                    categoriasProductos = productosRestauracion.resultado.categoriasProductos;
                    // Built on the worker thread; the adapter receives the time as the current
                    // btnHora text.
                    final CategoriaProductosRestauracionAdapter productosAdapter = new CategoriaProductosRestauracionAdapter(mainApplication, grilla, categoriasProductos, fecha, btnHora.getText().toString(), restaurantes.get(position).nombre, numero, restaurantes.get(position).restauranteId);
                    grilla.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // An empty category list keeps the grid and only shows the
                                    // toast, the same message a failed request gives.
                                    if (!categoriasProductos.isEmpty()) {
                                        btnRestaurante.setText(restaurantes.get(position).nombre);
                                        recyclerRestaurantes.setVisibility(View.INVISIBLE);
                                        recyclerCategorias.setAdapter(productosAdapter);
                                        recyclerCategorias.setVisibility(View.VISIBLE);
                                    } else {
                                        Toast.makeText(grilla, "Ning\u00fan producto disponible actualmente", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                    );
                } else {
                    grilla.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(grilla, "Ning\u00fan producto disponible actualmente", Toast.LENGTH_SHORT).show();
                                }
                            }

                    );
                }

            }


        }).start();
    }

    /**
     * Sets the default time label to the current hour plus one, with the minutes rounded up to the
     * next multiple of TIME_PICKER_INTERVAL, in 12-hour form.
     */
    public void cargaHora() {
        Date hora = new Date();
        int hour = hora.getHours() + 1;
        String minu = String.valueOf(hora.getMinutes());
        int minutes = hora.getMinutes() % TIME_PICKER_INTERVAL;
        // An exact multiple still moves on: at 14:00, 0 - 0 + 15 gives 15 and the label "3:15 pm".
        // The result can only be 15, 30, 45 or 60, so no zero padding is needed.
        minu = String.valueOf(hora.getMinutes() - minutes + TIME_PICKER_INTERVAL);
        // Minutes from 45 to 59 round to 60, which becomes "00" of the following hour: 14:50 gives
        // hour 16 and "4:00 pm", and 23:50 gives hour 25, shown as "1:00 am".
        if (minu.equals("60")) {
            minu = "00";
            hour = hour + 1;

        }
        String time = "";
        // Worked values: at 14:20 the label is "3:30 pm", at 11:07 "12:15 pm", at 9:07 "10:15 am"
        // and at 23:07 "12:15 am".
        if (hour + 1 > 12)
            time = (hour % 12 == 0 ? 12 : hour % 12) + ":" + minu + (hour < 24 ? " pm" : " am");
        else {
            if ((hora.getHours() + 1) <= 12)
                time = hour + ":" + minu + " am";
        }

        // This label supplies the time for every later cargaRestaurantes call.
        btnHora.setText(time);
    }
}
