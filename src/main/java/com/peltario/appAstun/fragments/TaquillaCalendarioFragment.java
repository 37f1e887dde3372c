/*
 * Shows a month calendar of ticket-office days, marks each day from the web service as blocked or
 * available, and lets the user toggle days, see a running total and send them to the shared cart.
 * onCreateView wires it all: one background thread loads the current month, the month listener
 * reloads on each page change, and the day listener checks the day's cupo and then its price
 * before toggling it. The add button fetches one product per selected day and files them into the
 * cart's services card. Every web service call runs off the main thread and posts back through the
 * activity saved at view creation, and each posted block first checks that the fragment is still
 * attached. The selected, blocked and available day lists are fields shared by these threads, the
 * decorators and any later rebuild of the view.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import com.peltario.appAstun.webservice.model.RespuestaProductosParking;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * State is kept in fields, so days selected earlier are shown again when onCreateView runs on the
 * same instance.
 */
public class TaquillaCalendarioFragment extends Fragment {

    private MaterialCalendarView cvwTaquillas;
    private MainApplication mainApplication;
    private Activity activity;
    private Button btnCondiciones;
    private Button btnAdd;
    /**
     * Days the user has toggled on. A tap removes a day when it is found and adds it only
     * otherwise, so each day appears at most once. The highlight decorator, the summary text and
     * the add button all read this list.
     */
    private ArrayList<CalendarDay> diasSeleccionados = new ArrayList<>();
    private TextView txtDiasTaquillas;
    private LayoutInflater inflater;
    /**
     * Days whose total from the service is zero; the blocked decorator disables them. The list is
     * cleared on each month change and refilled by a background thread.
     */
    private ArrayList<CalendarDay> cuposFechas = new ArrayList<>();
    /**
     * Days with a non-zero total, which get the available background. They are filled and cleared
     * together with cuposFechas.
     */
    private ArrayList<CalendarDay> diasDiaponibles = new ArrayList<>();
    /**
     * Copied from the stored login at view creation. The requests below read the ticket from the
     * stored login again at call time.
     */
    private String ticket;
    private int categoriaCliente;
    /**
     * Holds "-1" only until onCreateView replaces it with the "numero" argument.
     */
    private String numero = "-1";
    private ProgressBar cargando;
    /**
     * Price of one day from the last successful price lookup for a tapped day, zero before any.
     * onCreateView multiplies it by the day count when it rebuilds the summary.
     */
    private BigDecimal precioTaquilla = BigDecimal.ZERO;

    /**
     * Puts both values in the arguments Bundle. onCreateView reads them back under the same keys,
     * so the key strings here and there must stay equal.
     */
    public static TaquillaCalendarioFragment newInstance(String numero, int catClienteIndexSel) {
        TaquillaCalendarioFragment fragment = new TaquillaCalendarioFragment();
        Bundle args = new Bundle();
        args.putString("numero", numero);
        args.putInt("catClienteIndexSel", catClienteIndexSel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment attached, because it casts the host's Application to MainApplication,
        // which holds the login, contact and cart state used below.
        mainApplication = (MainApplication) this.getActivity().getApplication();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        final View vista = inflater.inflate(R.layout.fragment_taquilla_calendario, container, false);
        // Assumes the arguments were set through newInstance; without them getArguments() returns
        // null and this line throws.
        categoriaCliente = getArguments().getInt("catClienteIndexSel");
        numero = getArguments().getString("numero");
        ticket = mainApplication.getLoginPersist().ticket;
        activity = getActivity();
        cvwTaquillas = (MaterialCalendarView) vista.findViewById(R.id.cvw_taquillas);
        btnCondiciones = (Button) vista.findViewById(R.id.btn_condiciones);
        btnAdd = (Button) vista.findViewById(R.id.btn_add);
        txtDiasTaquillas = (TextView) vista.findViewById(R.id.txt_dias_taquillas);
        cargando = (ProgressBar) vista.findViewById(R.id.cargando);

        // The progress bar is hidden from the start and is never shown by this code.
        cargando.setVisibility(View.GONE);

        // Rebuilds the summary from state that survived on the instance. An empty selection hides
        // both the text and the add button.
        if (diasSeleccionados.size() != 0) {
            txtDiasTaquillas.setVisibility(View.VISIBLE);
            btnAdd.setVisibility(View.VISIBLE);
            // The text restored on view creation prices each day at the last price fetched for a
            // tapped day, as the summary does.
            txtDiasTaquillas.setText(getString(R.string.taquilla) + " " + diasSeleccionados.size() + " " + getString(R.string.dias_parking) + " " + Funciones.formatoMoneda(precioTaquilla.multiply(new BigDecimal(diasSeleccionados.size()))));
        } else {
            txtDiasTaquillas.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
        }

        // Opens the conditions page with an ACTION_VIEW intent, so whichever app handles web pages
        // shows it.
        btnCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.estacion-esqui.example/es/estatica/206/191/condiciones-de-uso-de-las-taquillas"));
                startActivity(browserIntent);
            }
        });

        // Today's date fixes the first month loaded.
        final CalendarDay calendarDay = CalendarDay.today();

        // The calendar stays invisible until the first month's decorators are attached, so
        // undecorated days are never shown or tapped.
        cvwTaquillas.setVisibility(View.INVISIBLE);
        Thread threadGetCalendario = new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks for day 1 through the last day of the current month, in d/m/y form.
                // getMonth() is zero-based here, so adding 1 gives the 1 to 12 value that the
                // request and ultimoDiaMes expect.
                final RespuestaCalendarioParking respuestaCalendarioTaquilla =
                        WebService.getCalendarioTaquilla(mainApplication.getLoginPersist().ticket,
                                "1/" + (calendarDay.getMonth() + 1) + "/" + calendarDay.getYear(), ultimoDiaMes(calendarDay.getMonth() + 1, calendarDay.getYear()) + "/" + (calendarDay.getMonth() + 1) + "/" + calendarDay.getYear());

                // A failed or non-"0" response leaves both lists empty, and the calendar is then
                // shown with no marks. Each fecha is split on "/": part 0 is the day, part 1 the
                // month, turned back to zero-based with -1, and part 2 the year.
                if (respuestaCalendarioTaquilla != null && respuestaCalendarioTaquilla.error.equals("0")) {
                    for (int i = 0; i < respuestaCalendarioTaquilla.resultado.cuposFechas.size(); i++) {
                        if (respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).total.intValue() == 0) {
                            String[] fecha = respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).fecha.split("/");
                            cuposFechas.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                        } else {
                            String[] fecha = respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).fecha.split("/");
                            diasDiaponibles.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                        }
                    }
                }

                // Posted through the activity kept at view creation; nothing is drawn if the fragment
                // has left its activity by the time the task runs.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // Each decorator holds the fragment's list itself, not a copy, so it sees
                        // whatever that list holds whenever the calendar evaluates it.
                        decoradorFechasBloqueadas decoradorBloqueadas = new decoradorFechasBloqueadas(cuposFechas);
                        decoradorFechasDisponibles decoradorDisponibles = new decoradorFechasDisponibles(diasDiaponibles);
                        cvwTaquillas.addDecorator(decoradorBloqueadas);
                        cvwTaquillas.addDecorator(decoradorDisponibles);
                        cvwTaquillas.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        threadGetCalendario.start();

        cvwTaquillas.setOnMonthChangedListener(new OnMonthChangedListener() {
            @Override
            public void onMonthChanged(final MaterialCalendarView widget, final CalendarDay date) {
                // Both lists are emptied before the new page's request, so the previous month's
                // days are not carried along. The decorators already on the widget hold these same
                // lists and see the change too.
                cuposFechas.clear();
                diasDiaponibles.clear();
                // The calendar is hidden while the new month loads and shown again by the posted
                // block.
                cvwTaquillas.setVisibility(View.INVISIBLE);

                Thread threadGetCalendario = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The range runs from the day of the date passed by the listener to the
                        // last day of that date's month.
                        final RespuestaCalendarioParking respuestaCalendarioTaquilla = WebService.getCalendarioTaquilla(mainApplication.getLoginPersist().ticket, date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), ultimoDiaMes(date.getMonth() + 1, date.getYear()) + "/" + (date.getMonth() + 1) + "/" + date.getYear());

                        if (respuestaCalendarioTaquilla != null && respuestaCalendarioTaquilla.error.equals("0")) {
                            for (int i = 0; i < respuestaCalendarioTaquilla.resultado.cuposFechas.size(); i++) {
                                if (respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).total.intValue() == 0) {
                                    String[] fecha = respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).fecha.split("/");
                                    cuposFechas.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                                } else {
                                    String[] fecha = respuestaCalendarioTaquilla.resultado.cuposFechas.get(i).fecha.split("/");
                                    diasDiaponibles.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                                }
                            }
                        }

                        // Skips posting once the fragment is detached. The check is repeated
                        // inside the posted block because detaching can happen between posting and
                        // running.
                        if (getActivity() != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null) return;
                                    decoradorFechasBloqueadas decoradorBloqueadas = new decoradorFechasBloqueadas(cuposFechas);
                                    decoradorFechasDisponibles decoradorDisponibles = new decoradorFechasDisponibles(diasDiaponibles);
                                    // A highlight decorator is added again, so selected days stay
                                    // marked after the page changes.
                                    decoradorFechasResaltadas decoradorResaltadas = new decoradorFechasResaltadas(diasSeleccionados);
                                    widget.addDecorator(decoradorBloqueadas);
                                    widget.addDecorator(decoradorDisponibles);
                                    widget.addDecorator(decoradorResaltadas);
                                    cvwTaquillas.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
                threadGetCalendario.start();
            }
        });

        cvwTaquillas.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull final MaterialCalendarView widget, @NonNull final CalendarDay date, boolean seleccionado) {
                // Unselecting the day at once keeps the widget's own selection empty. Chosen days
                // live only in diasSeleccionados and are drawn by the highlight decorator, so each
                // tap toggles a day instead of moving a single selection.
                widget.setDateSelected(date, false);
                // Two requests run in sequence: availability here, then the price on a second
                // thread. Between them the check runs on the main thread, where the toast can be
                // shown.
                Thread threadGetCalendario = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A one-day range: the start and end are both the tapped day.
                        final RespuestaCalendarioParking respuestaCalendarioTaquilla =
                                WebService.getCalendarioTaquilla(mainApplication.getLoginPersist().ticket,
                                        date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null) return;
                                // Only the first entry of the one-day response is read. A non-zero
                                // cupo fetches that day's price before toggling it; zero, a failed
                                // request or a day missing from the answer only shows the toast.
                                if (respuestaCalendarioTaquilla != null && respuestaCalendarioTaquilla.error.equals("0") && !respuestaCalendarioTaquilla.resultado.cuposFechas.isEmpty()
                                        && respuestaCalendarioTaquilla.resultado.cuposFechas.get(0).cupo.intValue() != 0) {
                                    // The price lookup runs on its own thread, because this point
                                    // is already on the main thread.
                                    Thread threadGetPrecioTaquillaDia = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            RespuestaProductosParking respuestaProductosTaquilla =
                                                    WebService.getProductosTaquillaCalendario(mainApplication.getLoginPersist().ticket,
                                                            date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear(), date.getDay() + "/" + (date.getMonth() + 1) + "/" + date.getYear());

                                            // The first product's price for the tapped day is used
                                            // as the price for every selected day in the summary
                                            // below. Without one, as on the add path, the day is
                                            // left as it was.
                                            if (respuestaProductosTaquilla == null || !respuestaProductosTaquilla.error.equals("0") || respuestaProductosTaquilla.resultado.productos.isEmpty()) return;
                                            final BigDecimal precioParking = respuestaProductosTaquilla.resultado.productos.get(0).precio;

                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (getActivity() == null) return;
                                                    // modificado marks a removal. Since no day is ever
                                                    // stored twice, at most one entry is removed; a day
                                                    // that was absent is appended.
                                                    boolean modificado = false;
                                                    for (int i = 0; i < diasSeleccionados.size(); i++) {
                                                        if (date.equals(diasSeleccionados.get(i))) {
                                                            diasSeleccionados.remove(i);
                                                            modificado = true;
                                                        }
                                                    }

                                                    if (!modificado) {
                                                        diasSeleccionados.add(date);
                                                    }

                                                    // The new highlight decorator wraps the same list
                                                    // and makes the widget show the toggle.
                                                    decoradorFechasResaltadas decoradorResaltadas = new decoradorFechasResaltadas(diasSeleccionados);

                                                    widget.addDecorator(decoradorResaltadas);
                                                    // Saved so that onCreateView can rebuild the same
                                                    // summary when the view is recreated.
                                                    precioTaquilla = precioParking;
                                                    // When the last day is toggled off, the count drops
                                                    // to zero and the summary and add button are hidden.
                                                    if (diasSeleccionados.size() != 0) {
                                                        txtDiasTaquillas.setVisibility(View.VISIBLE);
                                                        btnAdd.setVisibility(View.VISIBLE);
                                                        // The total is the day count times the price, so 3
                                                        // days at 12.50 show 37.5.
                                                        txtDiasTaquillas.setText(getString(R.string.taquilla) + " " + diasSeleccionados.size() + " " + getString(R.string.dias_parking) + " " + Funciones.formatoMoneda(precioParking.multiply(new BigDecimal(diasSeleccionados.size()))));
                                                    } else {
                                                        txtDiasTaquillas.setVisibility(View.GONE);
                                                        btnAdd.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    threadGetPrecioTaquillaDia.start();
                                } else {
                                    Toast toast;
                                    toast = Toast.makeText(mainApplication, R.string.disponibles, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
                    }
                });
                threadGetCalendario.start();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no stored contact nothing is fetched, and the login screen opens instead.
                if (mainApplication.getContactoPersist() != null) {
                    // Each press collects its own products, so one press never adds those of
                    // another press.
                    final ArrayList<Producto> productosTaquilla = new ArrayList<>();

                    Thread threadGetProductoTaquillasCalendario = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // One request per selected day, run one after another on this thread.
                            // Each asks for a one-day range, like a tap does.
                            for (int i = 0; i < diasSeleccionados.size(); i++) {
                                final RespuestaProductosParking respuestaProductosTaquillaCalendario =
                                        WebService.getProductosTaquillaCalendario(mainApplication.getLoginPersist().ticket,
                                                diasSeleccionados.get(i).getDay() + "/" + (diasSeleccionados.get(i).getMonth() + 1) + "/" + diasSeleccionados.get(i).getYear(),
                                                diasSeleccionados.get(i).getDay() + "/" + (diasSeleccionados.get(i).getMonth() + 1) + "/" + diasSeleccionados.get(i).getYear());

                                // A day whose request fails, whose response error is not "0" or
                                // that has no product is skipped, so fewer products than selected
                                // days may reach the cart.
                                if (respuestaProductosTaquillaCalendario != null && respuestaProductosTaquillaCalendario.error.equals("0") && !respuestaProductosTaquillaCalendario.resultado.productos.isEmpty()) {
                                    // A new Producto is copied field by field from the first
                                    // product of the day. fechaUso is set to that day in the same
                                    // d/m/y form the requests use.
                                    final Producto producto = new Producto();
                                    producto.id = respuestaProductosTaquillaCalendario.resultado.productos.get(0).id;
                                    producto.idAux = respuestaProductosTaquillaCalendario.resultado.productos.get(0).idAux;
                                    producto.nombre = respuestaProductosTaquillaCalendario.resultado.productos.get(0).nombre;
                                    producto.productoTipoId = respuestaProductosTaquillaCalendario.resultado.productos.get(0).productoTipoId;
                                    producto.productoCategoriaClienteId = respuestaProductosTaquillaCalendario.resultado.productos.get(0).productoCategoriaClienteId;
                                    producto.imagenId = respuestaProductosTaquillaCalendario.resultado.productos.get(0).imagenId;
                                    producto.duracionId = respuestaProductosTaquillaCalendario.resultado.productos.get(0).duracionId;
                                    producto.precio = respuestaProductosTaquillaCalendario.resultado.productos.get(0).precio;
                                    producto.precioRac = respuestaProductosTaquillaCalendario.resultado.productos.get(0).precioRac;
                                    producto.datado = respuestaProductosTaquillaCalendario.resultado.productos.get(0).datado;
                                    producto.ahorro = respuestaProductosTaquillaCalendario.resultado.productos.get(0).ahorro;
                                    producto.descripcion = respuestaProductosTaquillaCalendario.resultado.productos.get(0).descripcion;
                                    producto.cantidadMax = respuestaProductosTaquillaCalendario.resultado.productos.get(0).cantidadMax;
                                    producto.tipoFormaPago = respuestaProductosTaquillaCalendario.resultado.productos.get(0).tipoFormaPago;
                                    producto.seguro = respuestaProductosTaquillaCalendario.resultado.productos.get(0).seguro;
                                    producto.idCupoFranjaHoraria = respuestaProductosTaquillaCalendario.resultado.productos.get(0).idCupoFranjaHoraria;
                                    producto.fechaUso = diasSeleccionados.get(i).getDay() + "/" + (diasSeleccionados.get(i).getMonth() + 1) + "/" + diasSeleccionados.get(i).getYear();

                                    productosTaquilla.add(producto);
                                }
                            }

                            if (getActivity() != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() == null) return;
                                        // cantidad records whether any añadirProducto call
                                        // returned true. index ends up at the cart's services
                                        // card, or stays -1 while there is none.
                                        boolean cantidad = false;
                                        int index = -1;
                                        for (int j = 0; j < productosTaquilla.size(); j++) {
                                            // The whole card list is scanned again for each
                                            // product, and the last card whose alias equals the
                                            // servicios string wins. Once the first product has
                                            // created that card, the later products find it.
                                            for (int i = 0; i < MainApplication.carrito.tarjetas.size(); i++) {
                                                if (MainApplication.carrito.tarjetas.get(i).alias.equals(getString(R.string.servicios))) {
                                                    index = i;
                                                }
                                            }

                                            if (index != -1) {
                                                // When añadirProducto returns false, the cart button
                                                // of GrillaActivity shakes and grillaFocusedItem is
                                                // reset to -1. The loop then goes on with the next
                                                // product.
                                                if (MainApplication.carrito.tarjetas.get(index).añadirProducto(productosTaquilla.get(j), 1)) {
                                                    cantidad = true;
                                                } else {
                                                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                                    GrillaActivity.mBtnCarrito.startAnimation(shake);
                                                    MainApplication.grillaFocusedItem = -1;
                                                }
                                            } else if (index == -1) {
                                                // A new card with an empty first argument, the
                                                // servicios alias and the servicios flag. It is
                                                // appended, so the index size - 1 below refers to
                                                // it.
                                                TarjetasCarrito tarjetasCarritoParking = new TarjetasCarrito("", getString(R.string.servicios));
                                                tarjetasCarritoParking.servicios = true;
                                                MainApplication.carrito.tarjetas.add(tarjetasCarritoParking);

                                                if (MainApplication.carrito.tarjetas.get(MainApplication.carrito.tarjetas.size() - 1).añadirProducto(productosTaquilla.get(j), 1)) {
                                                    cantidad = true;
                                                } else {
                                                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                                    GrillaActivity.mBtnCarrito.startAnimation(shake);
                                                    MainApplication.grillaFocusedItem = -1;
                                                }
                                            }
                                        }

                                        Toast toast;
                                        if (cantidad) {
                                            toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else {
                                            toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                        // The cart button shows the formatted total price. The
                                        // badge shows the count but caps it above 99, so 100 items
                                        // show "99+" and 99 items show "99".
                                        GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(MainApplication.carrito.getTotalPrecio()));

                                        if (MainApplication.carrito.getTotalCantidad() > 99) {
                                            GrillaActivity.txtCarrito.setText("99+");
                                        } else {
                                            GrillaActivity.txtCarrito.setText(Integer.toString(MainApplication.carrito.getTotalCantidad()));
                                        }
                                    }
                                });
                            }
                        }
                    });
                    threadGetProductoTaquillasCalendario.start();
                } else {
                    Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                    startActivity(loginIntent);
                }
            }
        });

        return vista;
    }

    /**
     * Disables every day found in the list it was given, which is the fragment's cuposFechas. The
     * contains check is a linear scan of that ArrayList for each day drawn.
     */
    public class decoradorFechasBloqueadas implements DayViewDecorator {

        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasBloqueadas(ArrayList<CalendarDay> cuposFechas) {
            fechas = cuposFechas;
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

    /**
     * Gives each day in the fragment's diasDiaponibles list the available background drawable.
     */
    public class decoradorFechasDisponibles implements DayViewDecorator {

        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasDisponibles(ArrayList<CalendarDay> diasDisponibles) {
            fechas = diasDisponibles;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The drawable is resolved through getContext(), so the fragment must be attached when
            // the calendar draws.
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.calendario_dias_disponibles));
        }
    }

    /**
     * Gives each day in diasSeleccionados the selected background. The list is shared, so the
     * decorator follows every later toggle.
     */
    public class decoradorFechasResaltadas implements DayViewDecorator {

        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasResaltadas(ArrayList<CalendarDay> diasSeleccionados) {
            fechas = diasSeleccionados;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view) {
            view.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.calendario_dias));
        }
    }

    /**
     * Returns the number of days in a month numbered 1 to 12; callers pass getMonth() + 1.
     * February has 29 days when the year is divisible by 4 and not by 100, unless it is also
     * divisible by 400, and 28 otherwise. Any mes outside 1 to 12 gives 0, and the end date string
     * would then start with "0/".
     */
    private int ultimoDiaMes(int mes, int anio) {
        // 31 días: enero, marzo, mayo, julio, agosto, octubre, diciembre
        if (mes == 1 || mes == 3 || mes == 5 || mes == 7 || mes == 8 || mes == 10 || mes == 12) {
            return 31;
        }
        // 30 días: abril, junio, septiembre, noviembre
        else if (mes == 4 || mes == 6 || mes == 9 || mes == 11) {
            return 30;
        }
        // 28 o 29 días: febrero
        else if (mes == 2) {
            // Verificar si es un año bisiesto
            if ((anio % 4 == 0) && ((anio % 100 != 0) || (anio % 400 == 0))) {
                return 29;
            } else {
                return 28;
            }
        } else {
            return 0; // Mes inválido
        }
    }
}
