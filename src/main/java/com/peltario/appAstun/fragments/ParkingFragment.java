/*
 * Shows a month calendar of parking availability, lets the user toggle days that still have
 * places, and puts one parking product per chosen day into the cart held by MainApplication.
 * onCreateView does all the wiring. It fetches the contact's parking details and the current
 * month's places on background threads, styles days through the three inner DayViewDecorator
 * classes, and fetches again when the month changes. Each tap asks the server about that single
 * day; if places remain, it fetches the day's price and adds or removes the day in
 * diasSeleccionados. The add button starts cargarProductosParking and opens a dialog whose confirm
 * step needs that load to have delivered a product for every selected day.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaCalendarioParking;
import com.peltario.appAstun.webservice.model.RespuestaDatosParking;
import com.peltario.appAstun.webservice.model.RespuestaProductos;
import com.peltario.appAstun.webservice.model.RespuestaProductosParking;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class ParkingFragment extends Fragment {

    /**
     * Set in onCreate from the host activity's application; it supplies the login ticket, the
     * stored contact and the cart that every handler below uses.
     */
    private MainApplication mainApplication;

    /**
     * Captured in onCreateView and used by the first calendar load, by cargarProductosParking to
     * post back to the UI thread, and by the decorators to resolve drawables.
     */
    private Activity activity;
    private ProgressBar cargando;
    private TextView txtSinResultados;
    private Button btnCondiciones, btnCalendario, btnPlano, btnAdd;
    private MaterialCalendarView cvwParking;
    private TextView txtDiasParking;

    /**
     * Days the user has toggled on. It is changed only on the UI thread by the date handler and
     * read by the summary line, the highlight decorator, the dialog's size check and
     * cargarProductosParking. As a field it outlives a recreated view of the same fragment
     * instance, which is why onCreateView checks its size.
     */
    private ArrayList<CalendarDay> diasSeleccionados = new ArrayList<>();
    /**
     * Days whose returned total is 0. Worker threads fill it, month changes clear it, and the
     * bloqueadas decorator holds this same list by reference.
     */
    private ArrayList<CalendarDay> cuposFechas = new ArrayList<>();
    /**
     * Days with a nonzero total, with the same lifecycle as cuposFechas, held by reference by the
     * disponibles decorator.
     */
    private ArrayList<CalendarDay> diasDiaponibles = new ArrayList<>();
    /**
     * Set by cargarProductosParking once every selected day has answered, one entry per day that
     * loaded.
     */
    private ArrayList<Producto> productosParking = new ArrayList<>();

    private String numero = "-1";
    /**
     * Copied from the login in onCreateView; the web calls below read the ticket from the login
     * again each time instead of using this field.
     */
    private String ticket;
    private int categoriaCliente;
    private LayoutInflater inflater;

    private RespuestaProductos.Resultado resultadoProductoVisa;

    /**
     * Written by a background thread in onCreateView when a contact is stored. It stays null until
     * that call returns, so the dialog prefills phone and plate only if the answer has already
     * arrived.
     */
    private RespuestaDatosParking respuestaDatosParking;

    /**
     * Writes the category index and number into the argument bundle under the keys onCreateView
     * reads back, so both survive the system recreating the fragment.
     */
    public static ParkingFragment newInstance(int categoriaID, String numero) {
        ParkingFragment parkingFragment = new ParkingFragment();

        Bundle args = new Bundle();
        args.putInt("catClienteIndexSel", categoriaID);
        args.putString("numero", numero);

        parkingFragment.setArguments(args);
        return parkingFragment;
    }

    /**
     * Created in onCreate; it is used only to log the cupoAgotadoClick event when a tapped day has
     * no places left.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs after the fragment is attached, so getActivity() returns the host here;
        // the cast requires the host's application to be a MainApplication.
        this.mainApplication = (MainApplication) getActivity().getApplication();
        analytics = FirebaseAnalytics.getInstance(mainApplication);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View v = inflater.inflate(R.layout.fragment_parking, container, false);

        // getArguments() holds these keys only when the fragment was built through newInstance;
        // otherwise the bundle is null and this line throws.
        categoriaCliente = getArguments().getInt("catClienteIndexSel");
        numero = getArguments().getString("numero");
        ticket = mainApplication.getLoginPersist().ticket;
        activity = getActivity();

        btnCondiciones = v.findViewById(R.id.btn_condiciones);
        btnCalendario = v.findViewById(R.id.btn_calendario);
        btnPlano = v.findViewById(R.id.btn_plano);
        txtSinResultados = v.findViewById(R.id.txt_sin_resultados);
        cargando = v.findViewById(R.id.grilla_cargando);
        cvwParking = v.findViewById(R.id.cvw_parking);
        txtDiasParking = v.findViewById(R.id.txt_dias_parking);
        btnAdd = v.findViewById(R.id.btn_add);

        // The details are fetched only when a contact is stored. The worker writes the field
        // directly, without posting to the UI thread, and the dialog reads it later when it opens.
        if (mainApplication.getContactoPersist() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    respuestaDatosParking = WebService.getDatosParking(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id);
                }
            }).start();
        }

        txtSinResultados.setVisibility(View.GONE);
        cargando.setVisibility(View.GONE);

        // When the instance keeps days from an earlier view, the summary is rebuilt at a fixed 7
        // per day, so 2 days show the formatted value of 14. After a tap, the line is recomputed
        // from the server price instead.
        if (diasSeleccionados.size() != 0) {
            txtDiasParking.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
            txtDiasParking.setText(getString(R.string.parking) + " " + diasSeleccionados.size() + " " + getString(R.string.dias_parking) + " " + Funciones.formatoMoneda(new BigDecimal(diasSeleccionados.size() * 7)));
        } else {
            txtDiasParking.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
        }

        // Each of the three info buttons opens a fixed web address through an ACTION_VIEW intent,
        // and the system picks the app that shows it.
        btnCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.resort.example/es/estatica/264/191/condiciones-para-la-reserva-de-plaza-de-vehiculo"));
                startActivity(i);
            }
        });

        btnCalendario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.resort.example/pdf/calendario_parking.pdf"));
                startActivity(i);
            }
        });

        btnPlano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.resort.example/pdf/PARKINGPREFERENTE.pdf"));
                startActivity(i);
            }
        });

        // Without a stored contact the user goes to LoginActivity, and neither the dialog nor the
        // product load starts.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainApplication.getContactoPersist() != null) {
                    // Product loading runs on its own thread and hands productosParking over
                    // once every day has answered. The add button inside the dialog adds only a
                    // list with a product for each selected day.
                    cargarProductosParking();

                    // The dialog is created and shown right after the product load starts, so the
                    // requests run while the user fills in the fields.
                    AlertDialog pago = new AlertDialog.Builder(getContext()).create();
                    final View customLayout = getActivity().getLayoutInflater().inflate(R.layout.alert_parking_pago, null);
                    pago.setView(customLayout);
                    // This local btnAdd shadows the fragment's field; inside the listener below it
                    // is the dialog's own button.
                    Button btnAdd = customLayout.findViewById(R.id.btn_add_alert);
                    EditText matricula = customLayout.findViewById(R.id.et_matricula);
                    EditText telefono = customLayout.findViewById(R.id.et_telefono);

                    // Prefilling happens only if the details fetch has finished. The plate is set
                    // only when the server returned a non-empty one, so an empty plate leaves the
                    // field as inflated.
                    if (respuestaDatosParking != null) {
                        telefono.setText(respuestaDatosParking.resultado.telefono);

                        if (!respuestaDatosParking.resultado.matricula.equals("")) {
                            matricula.setText(respuestaDatosParking.resultado.matricula);
                        }
                    }

                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Both plate and phone must be non-empty; otherwise the
                            // rellenar_campos toast shows and the dialog stays open.
                            if (!Funciones.stringNullOrEmpty(matricula.getText().toString()) &&
                                    !Funciones.stringNullOrEmpty(telefono.getText().toString())) {

                                // The products arrive from cargarProductosParking all at once,
                                // one per selected day; until then, or when a day failed, nothing
                                // is added and the dialog stays open.
                                if (productosParking.size() != diasSeleccionados.size()) {
                                    Toast toast = Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    return;
                                }

                                // indiceServicios receives the position of the cart card whose
                                // alias equals the servicios string, or stays -1. excedida records
                                // whether any single add reported the limit.
                                int indiceServicios = -1;
                                boolean excedida = false;

                                // Each product is stamped with the typed plate and phone and added
                                // with quantity 1 to the servicios card.
                                for (int i = 0; i < productosParking.size(); i++) {
                                    // The card search runs again for every product and keeps the
                                    // last match. If the first product creates the card, the
                                    // second product finds it at the end of the list and does not
                                    // create another.
                                    for (int j = 0; j < mainApplication.carrito.tarjetas.size(); j++) {
                                        if (mainApplication.carrito.tarjetas.get(j).alias.equals(getString(R.string.servicios))) {
                                            indiceServicios = j;
                                        }
                                    }

                                    productosParking.get(i).matricula = matricula.getText().toString();
                                    productosParking.get(i).telefono = telefono.getText().toString();

                                    // A true result from añadirProducto sets excedida, which later
                                    // selects the cantidad_excedida toast. A false result shakes
                                    // the cart button and resets grillaFocusedItem.
                                    if (indiceServicios != -1) {
                                        if (mainApplication.carrito.tarjetas.get(indiceServicios).añadirProducto(productosParking.get(i), 1))
                                            excedida = true;
                                        else {
                                            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                            // The cart button and badge are reached through static
                                            // fields of GrillaActivity, so that activity must have
                                            // set them before this runs.
                                            GrillaActivity.mBtnCarrito.startAnimation(animation);
                                            mainApplication.grillaFocusedItem = -1;
                                        }
                                    } else if (indiceServicios == -1) {
                                        TarjetasCarrito tarjetasCarrito = new TarjetasCarrito("", getString(R.string.servicios));
                                        tarjetasCarrito.servicios = true;
                                        mainApplication.carrito.tarjetas.add(tarjetasCarrito);

                                        if (mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(productosParking.get(i), 1))
                                            excedida = true;
                                        else {
                                            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                            GrillaActivity.mBtnCarrito.startAnimation(animation);
                                            mainApplication.grillaFocusedItem = -1;
                                        }
                                    }
                                }

                                // One exceeded add is enough to show the exceeded toast, even if
                                // the other days went in.
                                if (excedida) {
                                    Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else {
                                    Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }

                                // The cart button shows the formatted total price, and the badge
                                // caps the count, so 120 items display as 99+ while 42 displays as
                                // 42.
                                GrillaActivity.mBtnCarrito.setText((Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio())));
                                if (mainApplication.carrito.getTotalCantidad() > 99) {
                                    GrillaActivity.txtCarrito.setText("99+");
                                } else {
                                    GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                                }

                                // The dialog closes only after the add loop has run; the early
                                // returns above keep it open.
                                pago.dismiss();
                            } else {
                                Toast toast = Toast.makeText(mainApplication, R.string.rellenar_campos, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    });

                    pago.show();
                } else {
                    Intent myIntent = new Intent(getContext(), LoginActivity.class);
                    startActivity(myIntent);
                }
            }
        });

        // The first load covers today's month, from day 1 to the day count given by ultimoDiaMes.
        // CalendarDay months are 0-based here, hence the +1 when building the day/month/year
        // strings.
        final CalendarDay calendarDay = CalendarDay.today();

        // The calendar stays invisible until the decorators for the loaded month are attached, so
        // days do not appear before their styling.
        cvwParking.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                RespuestaCalendarioParking respuesta = WebService.getCalendarioParking(mainApplication.getLoginPersist().ticket,
                        "1" + "/" + (calendarDay.getMonth() + 1) + "/" + calendarDay.getYear(), ultimoDiaMes(calendarDay.getMonth() + 1, calendarDay.getYear()) + "/" + (calendarDay.getMonth() + 1) + "/" + calendarDay.getYear());

                // A null response or an error other than "0" leaves both lists empty, and the
                // calendar is still shown, just without availability styling.
                if (respuesta != null && respuesta.error.equals("0")) {
                    for (int i = 0; i < respuesta.resultado.cuposFechas.size(); i++) {
                        // A day whose total is 0 goes to the blocked list and is drawn disabled.
                        // Any other total marks it available. The date string is read as
                        // day/month/year, so "05/03/2024" becomes CalendarDay.from(2024, 2, 5). A
                        // non-numeric part throws NumberFormatException.
                        if (respuesta.resultado.cuposFechas.get(i).total == 0) {
                            String[] fecha = respuesta.resultado.cuposFechas.get(i).fecha.split("/");
                            cuposFechas.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                        } else {
                            String[] fecha = respuesta.resultado.cuposFechas.get(i).fecha.split("/");
                            diasDiaponibles.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                        }
                    }
                }

                // Decorators must be added on the UI thread. Both receive the field lists
                // themselves, not copies.
                Objects.requireNonNull(activity).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decoradorFechasBloqueadas bloqueadas = new decoradorFechasBloqueadas(cuposFechas);
                        decoradorFechasDisponibles disponibles = new decoradorFechasDisponibles(diasDiaponibles);

                        cvwParking.addDecorator(bloqueadas);
                        cvwParking.addDecorator(disponibles);
                        cvwParking.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();

        // Both availability lists are cleared at once on the UI thread and the calendar is hidden;
        // the worker then refills those same lists for the new month.
        cvwParking.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(final MaterialCalendarView widget, final CalendarDay date) {
                cuposFechas.clear();
                diasDiaponibles.clear();
                cvwParking.setVisibility(View.INVISIBLE);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The range runs from the listener's date to the last day of that month,
                        // computed by ultimoDiaMes from the 1-based month and the year.
                        RespuestaCalendarioParking respuesta = WebService.getCalendarioParking(mainApplication.getLoginPersist().ticket,
                                date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), ultimoDiaMes(date.getMonth() + 1, date.getYear()) + "/" + (date.getMonth() + 1) + "/" + date.getYear());

                        if (respuesta != null && respuesta.error.equals("0")) {
                            for (int i = 0; i < respuesta.resultado.cuposFechas.size(); i++) {
                                if (respuesta.resultado.cuposFechas.get(i).total == 0) {
                                    String[] fecha = respuesta.resultado.cuposFechas.get(i).fecha.split("/");
                                    cuposFechas.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                                } else {
                                    String[] fecha = respuesta.resultado.cuposFechas.get(i).fecha.split("/");
                                    diasDiaponibles.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                                }
                            }
                        }

                        // If the fragment has detached while the request ran, the results are
                        // dropped without touching the view.
                        if (getActivity() == null) return;
                        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Along with the two availability decorators, the selected days
                                // are decorated again here, so picks made in other months stay
                                // highlighted when the user pages back.
                                decoradorFechasBloqueadas bloqueadas = new decoradorFechasBloqueadas(cuposFechas);
                                decoradorFechasDisponibles disponibles = new decoradorFechasDisponibles(diasDiaponibles);
                                decoradorFechasResaltadas resaltadas = new decoradorFechasResaltadas(diasSeleccionados);

                                widget.addDecorator(bloqueadas);
                                widget.addDecorator(disponibles);
                                widget.addDecorator(resaltadas);

                                cvwParking.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }).start();
            }
        });

        // Every tap is checked against the server for that single day, with the same date as start
        // and end, rather than against the loaded lists.
        cvwParking.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull final MaterialCalendarView widget, @NonNull final CalendarDay date, boolean selected) {
                // The library's own selection is cleared at once. Selection is tracked in
                // diasSeleccionados and drawn by the highlight decorator instead.
                widget.setDateSelected(date, false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final RespuestaCalendarioParking respuesta = WebService.getCalendarioParking(mainApplication.getLoginPersist().ticket, date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear());
                        // Nothing is shown once the fragment has been detached.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cupo of the first returned entry decides the outcome. A
                                // nonzero value fetches the price and toggles the day. Zero logs
                                // an analytics event and shows the disponibles toast. A failed
                                // request, or one without the day, shows the error toast.
                                if (respuesta == null || !respuesta.error.equals("0") || respuesta.resultado.cuposFechas.isEmpty()) {
                                    Toast toast = Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else if (respuesta.resultado.cuposFechas.get(0).cupo != 0) {
                                    // A second worker fetches the day's product for its price, so
                                    // the day is toggled only after a price arrives.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RespuestaProductosParking respuesta = WebService.getProductosParking(mainApplication.getLoginPersist().ticket, date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear());
                                            // Only the first product's price feeds the summary
                                            // line; without one the day is left as it was.
                                            final BigDecimal precioParking = respuesta != null && !respuesta.resultado.productos.isEmpty() ? respuesta.resultado.productos.get(0).precio : null;
                                            if (getActivity() == null) return;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A missing price stops here, before the selection
                                                    // changes.
                                                    if (precioParking == null) {
                                                        Toast toast = Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                        return;
                                                    }
                                                    // A tap on a selected day removes it, and a tap on
                                                    // any other available day appends it, so the list
                                                    // holds each day at most once.
                                                    boolean borrado = false;

                                                    for (int i = 0; i < diasSeleccionados.size(); i++) {
                                                        if (date.equals(diasSeleccionados.get(i))) {
                                                            diasSeleccionados.remove(i);
                                                            borrado = true;
                                                        }
                                                    }

                                                    if (borrado == false) {
                                                        diasSeleccionados.add(date);
                                                    }

                                                    // A new decorator over the same list is added on
                                                    // each tap, so the calendar redraws the highlight
                                                    // for the list's current contents.
                                                    decoradorFechasResaltadas resaltadas = new decoradorFechasResaltadas(diasSeleccionados);
                                                    widget.addDecorator(resaltadas);

                                                    // The summary and add button stay visible only while
                                                    // at least one day is selected.
                                                    if (diasSeleccionados.size() != 0) {
                                                        txtDiasParking.setVisibility(View.VISIBLE);
                                                        btnAdd.setVisibility(View.VISIBLE);
                                                        // The total is the number of days times the server
                                                        // price. For example, 3 days at 7.50 show 22.5.
                                                        txtDiasParking.setText(getString(R.string.parking) + " " + diasSeleccionados.size() + " " + getString(R.string.dias_parking) + " " + Funciones.formatoMoneda(precioParking.multiply(new BigDecimal(diasSeleccionados.size()))));
                                                    } else {
                                                        txtDiasParking.setVisibility(View.GONE);
                                                        btnAdd.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                } else {
                                    // Hours and minutes come from Date's getters without zero
                                    // padding, so a time of 9:07 is written as 9:7.
                                    Date ahora = new Date();
                                    String timestamp = (ahora.getYear() + 1900) + "-" + (ahora.getMonth() + 1) + "-" + ahora.getDate() + " " + ahora.getHours() + ":" + ahora.getMinutes();
                                    Bundle bundle = new Bundle();
                                    // The day is reported as day/month/year with a 1-based month,
                                    // the same format as the requests.
                                    bundle.putString("fecha_sin_cupo", date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear());
                                    bundle.putString("timestamp", timestamp);
                                    analytics.logEvent("cupoAgotadoClick", bundle);
                                    Log.wtf("prueba", "cupo agotado");

                                    Toast toast = Toast.makeText(mainApplication, R.string.disponibles, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });

        return v;
    }

    /**
     * Returns the day count of a 1-based month and applies the Gregorian leap rule to February.
     * For example, 2024 gives 29, 1900 gives 28 because it divides by 100, and 2000 gives 29
     * because it divides by 400. Any month outside 1 to 12 yields 0.
     */
    private int ultimoDiaMes(int mes, int año) {
        switch (mes) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                if (((año % 4 == 0) && !(año % 100 == 0)) || (año % 400 == 0))
                    return 29;
                else
                    return 28;
            default:
                return 0;
        }
    }

    /**
     * Empties productosParking immediately, then requests one product per selected day on a
     * background thread and hands the list over on the UI thread once every day has answered.
     * Days whose request fails, or whose response error is not "0" or has no product, add nothing.
     */
    public void cargarProductosParking() {
        // Because the list is emptied first, a confirm tapped before the handover compares size 0
        // against the selected count and shows the error toast.
        productosParking.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The list is built separately and swapped in on the UI thread, so the dialog,
                // which also runs on the UI thread, never reads a half-filled list.
                final ArrayList<Producto> cargados = new ArrayList<>();

                // Requests run one after another on this single worker, one per selected day, each
                // with that day as both start and end.
                for (int i = 0; i < diasSeleccionados.size(); i++) {
                    RespuestaProductosParking respuesta = WebService.getProductosParking(mainApplication.getLoginPersist().ticket,
                            diasSeleccionados.get(i).getDay() + "/" + (diasSeleccionados.get(i).getMonth() + 1) + "/" + diasSeleccionados.get(i).getYear(), diasSeleccionados.get(i).getDay() + "/" + (diasSeleccionados.get(i).getMonth() + 1) + "/" + diasSeleccionados.get(i).getYear());

                    if (respuesta != null && respuesta.error.equals("0") && !respuesta.resultado.productos.isEmpty()) {
                        // Fields are copied one by one from the first returned product into a new
                        // Producto, so the plate and phone written later by the dialog land on
                        // this copy.
                        Producto producto = new Producto();
                        producto.id = respuesta.resultado.productos.get(0).id;
                        producto.idAux = respuesta.resultado.productos.get(0).idAux;
                        producto.nombre = respuesta.resultado.productos.get(0).nombre;
                        producto.productoTipoId = respuesta.resultado.productos.get(0).productoTipoId;
                        producto.productoCategoriaClienteId = respuesta.resultado.productos.get(0).productoCategoriaClienteId;
                        producto.imagenId = respuesta.resultado.productos.get(0).imagenId;
                        producto.duracionId = respuesta.resultado.productos.get(0).duracionId;
                        producto.precio = respuesta.resultado.productos.get(0).precio;
                        producto.precioRac = respuesta.resultado.productos.get(0).precioRac;
                        producto.datado = respuesta.resultado.productos.get(0).datado;
                        producto.ahorro = respuesta.resultado.productos.get(0).ahorro;
                        producto.descripcion = respuesta.resultado.productos.get(0).descripcion;
                        producto.cantidadMax = respuesta.resultado.productos.get(0).cantidadMax;
                        producto.tipoFormaPago = respuesta.resultado.productos.get(0).tipoFormaPago;
                        producto.seguro = respuesta.resultado.productos.get(0).seguro;
                        producto.idCupoFranjaHoraria = respuesta.resultado.productos.get(0).idCupoFranjaHoraria;
                        // The usage date is the third word of the product name
                        producto.fechaUso = respuesta.resultado.productos.get(0).nombre.split(" ")[2];

                        cargados.add(producto);
                    }
                }
                // Posts through the activity captured in onCreateView to reach the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The field is replaced with the new list rather than the old one being
                        // filled, so any earlier reference keeps its empty list.
                        productosParking = cargados;
                    }
                });
            }
        }).start();
    }

    /**
     * Gives each day in the held list the selected-day background. The list is read when the
     * calendar decorates, so the highlight follows whatever the list holds at that moment.
     */
    public class decoradorFechasResaltadas implements DayViewDecorator {
        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasResaltadas(ArrayList<CalendarDay> fechas) {
            this.fechas = fechas;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The drawable is resolved from the captured activity on each decorate call.
            view.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.calendario_dias));
        }
    }

    /**
     * Gives every day in the held list, filled with days whose total was nonzero, the availability
     * background.
     */
    public class decoradorFechasDisponibles implements DayViewDecorator {
        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasDisponibles(ArrayList<CalendarDay> fechas) {
            this.fechas = fechas;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.calendario_dias_disponibles));
        }
    }

    /**
     * Marks every day in the held list, filled with days whose total was 0, as disabled in the
     * calendar, without setting a background.
     */
    public class decoradorFechasBloqueadas implements DayViewDecorator {
        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasBloqueadas(ArrayList<CalendarDay> fechas) {
            this.fechas = fechas;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setDaysDisabled(true);
        }
    }
}
