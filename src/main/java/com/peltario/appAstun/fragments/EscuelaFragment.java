/*
 * Runs the booking screen for school classes inside its host activity, from the choice of class
 * and modality, through an availability calendar, to lines in the cart. onCreateView wires every
 * view and listener and, when the school is active, fetches the class and modality types. Their
 * list order fixes what each spinner position means, and every later request turns spinner
 * positions back into ids through those answers, so they must load first. A tapped day is kept in
 * diaSeleccionado and the class position picks the flow. Particulares chain duration, time slot,
 * people, level and category into one Producto; colectivas price one product by group size;
 * cursillo keeps one Producto per row in listaProductosCursillo. Answers land in shared fields
 * (the respuesta* answers, p, the selection strings), and each add button moves them into the
 * cart's services card and refreshes the host's cart button and counter.
 */
package com.peltario.appAstun.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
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
import com.peltario.appAstun.adapters.FranjasHorariasAdapter;
import com.peltario.appAstun.adapters.NivelesEscuelaAdapter;
import com.peltario.appAstun.adapters.ProductosEscuelaCursilloAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.objects.ListItemComplexClickListener;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaCalendarioParking;
import com.peltario.appAstun.webservice.model.RespuestaDatosParking;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaDuraciones;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaFranjasHorarias;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaPersonas;
import com.peltario.appAstun.webservice.model.RespuestaEscuelaTiposClase;
import com.peltario.appAstun.webservice.model.RespuestaProductosForfait;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Objects;

/**
 * School booking screen with three flows, chosen by the class spinner position: particulares,
 * colectivas and cursillo. Each flow starts from a day picked on the availability calendar and
 * ends by adding products to the cart's services card. Requests run on plain threads and post view
 * changes back through runOnUiThread; a thread whose answer comes after the fragment is detached
 * posts nothing.
 */
public class EscuelaFragment extends Fragment{
    /**
     * Set in onCreate, before any view exists. It supplies the login ticket for every request, the
     * stored contact, the configuration flag that enables the screen, the cart that the add
     * buttons fill and grillaFocusedItem, which each successful add resets to -1.
     */
    private MainApplication mainApplication;
    /**
     * Host activity, cast to GrillaActivity in onCreateView. Worker threads post through it, and
     * the available-day decorator uses it as the context for its drawable.
     */
    private Activity activity;
    private LayoutInflater inflater;

    private RecyclerView recyclerFranjasHorarias, recyclerNiveles, recyclerCategorias, recyclerProductosCursillo;
    /**
     * Each recycler gets its own layout manager, because a LayoutManager can be attached to only
     * one RecyclerView at a time. The slot, level and category grids use two columns and the
     * cursillo products use a vertical list. The same manager object is set again every time its
     * recycler gets a new adapter.
     */
    private RecyclerView.LayoutManager layout = new GridLayoutManager(getContext(), 2);
    private RecyclerView.LayoutManager layoutNiveles = new GridLayoutManager(getContext(), 2);
    private RecyclerView.LayoutManager layoutCategorias = new GridLayoutManager(getContext(), 2);
    private RecyclerView.LayoutManager layoutProductosCursillo = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    private LinearLayoutManager layoutManager;
    /**
     * Backing lists for the spinner adapters. Each is cleared and refilled from the latest answer
     * before its adapter is rebuilt, so the spinner text and the answer it came from stay the same
     * length.
     */
    private ArrayList<String> clases = new ArrayList<>();
    private ArrayList<String> modalidades = new ArrayList<>();
    private ArrayList<String> duraciones = new ArrayList<>();
    /**
     * cuposFechas holds the days whose seat count came back as 0 and diasDiaponibles the days with
     * any other count. Every decorator added to the calendar keeps a reference to these same two
     * lists, so clearing and refilling them also changes what earlier decorators match.
     */
    private ArrayList<CalendarDay> cuposFechas = new ArrayList<>();
    private ArrayList<CalendarDay> diasDiaponibles = new ArrayList<>();
    private ArrayList<String> personasParticulares = new ArrayList<>();
    private ArrayList<String> personasColectivas = new ArrayList<>();

    /**
     * Latest successful answers. The loaders index them with spinner positions, so each must be
     * set before the spinner that indexes it can be used. A failed request leaves the previous
     * answer in place.
     */
    private RespuestaEscuelaTiposClase respuestaEscuelaTiposClase;
    private RespuestaEscuelaTiposClase respuestaEscuelaTiposModalidad;
    private RespuestaEscuelaDuraciones respuestaEscuelaDuraciones;
    private RespuestaEscuelaFranjasHorarias respuestaEscuelaFranjasHorarias;
    private RespuestaEscuelaTiposClase respuestaEscuelaNiveles;
    private RespuestaEscuelaTiposClase respuestaEscuelaCategorias;
    /**
     * Written by both the particulares and the colectivas people loads, so it always holds
     * whichever answered last. The cursillo load uses a local of the same name and does not touch
     * this field.
     */
    private RespuestaEscuelaPersonas respuestaEscuelaPersonas;

    /**
     * Null until a day is tapped. Every later request formats it as day/month/year with getMonth()
     * + 1, because the code treats CalendarDay months as 0-based: January 5 2024 is sent as
     * "5/1/2024".
     */
    private CalendarDay diaSeleccionado = null;
    /**
     * Month shown by the calendar. A class or modality change reloads availability from day 1 of
     * this month, not of the current one.
     */
    private CalendarDay mesSeleccionado = CalendarDay.today();

    /**
     * Id and name of the tapped time slot. The id goes into the people and product requests; the
     * name only goes into the product name, in brackets.
     */
    private int franjaHorariaParticular = 0;
    private String franjaHorariaParticularStr = "";
    /**
     * "-1" stands for nothing chosen. The particulares add button refuses to add while either is
     * still "-1", and going back from the final particulares layout puts both back to "-1". The
     * stored values are the tapped entries' names, not their ids.
     */
    private String nivelSeleccionado = "-1";
    private String categoriaSeleccionada = "-1";
    /**
     * Phone from the school data request. It is written on a worker thread and then copied into
     * the three phone fields on the UI thread.
     */
    private String telefono = "";
    /**
     * Group size for colectivas: the people spinner position plus one. It is both the quantity
     * added to the cart and the multiplier for the shown total; position 2 gives 3, and a unit
     * price of 20.00 shows 60.00.
     */
    private int personasColectivasInt = 0;

    private int categoriaId;

    private Toolbar mToolbar;
    private Pie mPie;
    private ConstraintLayout layoutSpinners, layoutPrincipal, layoutParticulares, layoutParticularesFinal, layoutColectivas, layoutCursillo;
    private Spinner spModalidad, spClase, spDuraciones, spPersonasParticulares, spPersonasColectivas;
    private Button btnAddParticulares, btnAddColectivas, btnAddCursillo, btnInfo1, btnInfo2, btnInfo3, btnEscuelaCondiciones;
    private TextView txtDisponibles, txtInfoParticulares, txtInfoColectivas, txtTotalParticulares, txtTotalColectivas, txtTotalCursillo, txtFechaParticulares, txtFechaColectivas, txtFechaCursillo, txtNombreProductoColectivas;
    private TextView txtInfo1, txtInfo2, txtInfo3;
    private EditText etTelefonoParticulares, etTelefonoColectivas, etTelefonoCursillo;
    private ImageButton btnBackParticulares, btnBackParticularesFinal, btnBackColectivas, btnBackCursillo;

    private MaterialCalendarView calendarParticulares;

    /**
     * Replaced from the arguments in onCreateView; the default holds only until then.
     */
    private String numero = "-1";

    private ScrollView scrollLayout;

    /**
     * Product currently shown by the particulares or colectivas final layout. Each successful
     * product load replaces it with a new object. The particulares button adds a Gson copy of it,
     * while the colectivas button sets the phone on this object and adds it directly.
     */
    private Producto p = new Producto();

    /**
     * Cursillo selections, at most one entry per product id, each already priced for its chosen
     * people count. It is cleared whenever a day is tapped in the cursillo flow, and the cursillo
     * add button does nothing while it is empty.
     */
    private ArrayList<Producto> listaProductosCursillo = new ArrayList<>();

    /**
     * Packs both values into the arguments bundle, from which onCreateView reads them back. Going
     * through arguments lets the framework rebuild the fragment with the same values, so the
     * fragment should be made here and not with the bare constructor.
     */
    public static EscuelaFragment newInstance(int categoria, String numero){
        EscuelaFragment fragment = new EscuelaFragment();
        Bundle bundle = new Bundle();
        bundle.putString("numero", numero);
        bundle.putInt("categoriaId", categoria);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so every listener and thread started later can rely
        // on mainApplication being set.
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_escuela, container, false);

        // getArguments() is dereferenced without a check, so a fragment created without
        // newInstance fails here.
        numero = getArguments().getString("numero");
        categoriaId = getArguments().getInt("categoriaId");
        activity = (GrillaActivity) getActivity();
        // Keeps the soft keyboard closed when the screen opens, even though it holds phone fields.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        scrollLayout = view.findViewById(R.id.scroll_layout);

        spModalidad = view.findViewById(R.id.spinner_modalidad);
        spClase = view.findViewById(R.id.spinner_clase);

        spDuraciones = view.findViewById(R.id.spinner_duracion_particulares);
        spPersonasParticulares = view.findViewById(R.id.spinner_personas_particulares);
        spPersonasColectivas = view.findViewById(R.id.spinner_personas_colectivas);

        recyclerFranjasHorarias = view.findViewById(R.id.recycler_franja_horaria_particulares);
        recyclerNiveles = view.findViewById(R.id.recycler_nivel_particulares);
        recyclerCategorias = view.findViewById(R.id.recycler_categorias_particulares);
        recyclerProductosCursillo = view.findViewById(R.id.recycler_cursillo);

        layoutSpinners = view.findViewById(R.id.layout_spinners);
        layoutPrincipal = view.findViewById(R.id.layout_principal);
        layoutParticulares = view.findViewById(R.id.layout_principal_particulares);
        layoutCursillo = view.findViewById(R.id.layout_principal_cursillo);
        layoutColectivas = view.findViewById(R.id.layout_principal_colectivas);
        layoutParticularesFinal = view.findViewById(R.id.layout_final_particulares);

        txtDisponibles = view.findViewById(R.id.txt_disponibles);
        calendarParticulares = view.findViewById(R.id.calendar_particulares);
        txtInfoParticulares = view.findViewById(R.id.txt_info_particular_final);
        txtTotalParticulares = view.findViewById(R.id.txt_total_particular_final);
        txtInfoColectivas = view.findViewById(R.id.txt_info_colectivas_final);
        txtTotalColectivas = view.findViewById(R.id.txt_total_colectivas_final);
        txtTotalCursillo = view.findViewById(R.id.txt_total_cursillo_final);

        etTelefonoParticulares = view.findViewById(R.id.et_telefono_particulares);
        etTelefonoColectivas = view.findViewById(R.id.et_telefono_colectivas);
        etTelefonoCursillo = view.findViewById(R.id.et_telefono_cursillo);

        btnBackParticulares = view.findViewById(R.id.btn_back_particulares);
        btnBackParticularesFinal = view.findViewById(R.id.btn_back_particulares_final);
        btnBackColectivas = view.findViewById(R.id.btn_back_colectivas_final);
        btnBackCursillo = view.findViewById(R.id.btn_back_cursillo_final);

        btnAddParticulares = view.findViewById(R.id.btn_add_particulares);
        btnAddColectivas = view.findViewById(R.id.btn_add_colectivas);
        btnAddCursillo = view.findViewById(R.id.btn_add_cursillo);

        btnInfo1 = view.findViewById(R.id.btn_info_1);
        btnInfo2 = view.findViewById(R.id.btn_info_2);
        btnInfo3 = view.findViewById(R.id.btn_info_3);
        txtInfo1 = view.findViewById(R.id.txt_info_1);
        txtInfo2 = view.findViewById(R.id.txt_info_2);
        txtInfo3 = view.findViewById(R.id.txt_info_3);
        btnEscuelaCondiciones = view.findViewById(R.id.btn_escuela_condiciones);

        txtFechaParticulares = view.findViewById(R.id.txt_fecha_particular);
        txtFechaColectivas = view.findViewById(R.id.txt_fecha_colectiva);
        txtFechaCursillo = view.findViewById(R.id.txt_fecha_cursillo);
        txtNombreProductoColectivas = view.findViewById(R.id.txt_nombre_procucto_colectiva);

        // Every section and help text starts hidden. The checks below decide whether the spinners
        // and calendar appear or only the not-available message does.
        txtInfo1.setVisibility(View.GONE);
        txtInfo2.setVisibility(View.GONE);
        txtInfo3.setVisibility(View.GONE);
        layoutSpinners.setVisibility(View.GONE);
        layoutPrincipal.setVisibility(View.GONE);
        layoutColectivas.setVisibility(View.GONE);
        layoutCursillo.setVisibility(View.GONE);
        layoutParticulares.setVisibility(View.GONE);
        layoutParticularesFinal.setVisibility(View.GONE);
        txtDisponibles.setVisibility(View.GONE);

        // Without a host activity, or with the school switched off in the configuration, only
        // txtDisponibles is shown. No request is made and the calendar never appears.
        if(activity != null){
            if(mainApplication.resultadoConfiguracion.escuelaActiva){
                layoutSpinners.setVisibility(View.VISIBLE);
                layoutPrincipal.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the calendar's space in the layout while the
                // types and the first month's availability load, so the page does not jump when it
                // appears.
                calendarParticulares.setVisibility(View.INVISIBLE);
                new Thread(new Runnable(){
                    public void run(){
                        // Both requests run one after the other on this single thread, and the
                        // spinners are filled only when both succeeded.
                        respuestaEscuelaTiposClase = WebService.getEscuelaTiposClase(mainApplication.getLoginPersist().ticket);
                        respuestaEscuelaTiposModalidad = WebService.getEscuelaTiposProducto(mainApplication.getLoginPersist().ticket);
                        // If either request fails the spinners stay empty and the calendar hidden.
                        if(respuestaEscuelaTiposClase == null || respuestaEscuelaTiposModalidad == null){
                            return;
                        }
                        // Names are copied in the service's order, so a spinner position also
                        // indexes resultado.tipos. The rest of the fragment relies on this to turn
                        // getSelectedItemPosition into an id. A view made again starts the lists over.
                        clases.clear();
                        modalidades.clear();
                        for(int i = 0; i < respuestaEscuelaTiposClase.resultado.tipos.size(); i++){
                            clases.add(respuestaEscuelaTiposClase.resultado.tipos.get(i).nombre);
                        }
                        for(int i = 0; i < respuestaEscuelaTiposModalidad.resultado.tipos.size(); i++){
                            modalidades.add(respuestaEscuelaTiposModalidad.resultado.tipos.get(i).nombre);
                        }

                        // The check is made after the slow requests, so a fragment that was
                        // detached while they ran posts nothing to the UI.
                        if(getActivity() != null){
                            Objects.requireNonNull(activity).runOnUiThread(new Runnable(){
                                @Override
                                public void run(){

                                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(Objects.requireNonNull(activity),
                                            android.R.layout.simple_spinner_dropdown_item, clases);
                                    spClase.setAdapter(dataAdapter);
                                    dataAdapter.notifyDataSetChanged();
                                    // Selecting position 0 in both spinners gives
                                    // cargaDiasBloqueados a valid modality and class. It reads the
                                    // positions below and requests nothing while the modality
                                    // position is -1.
                                    spClase.setSelection(0);

                                    ArrayAdapter<String> dataAdapterModalidad = new ArrayAdapter<>(activity,
                                            android.R.layout.simple_spinner_dropdown_item, modalidades);
                                    spModalidad.setAdapter(dataAdapterModalidad);
                                    dataAdapterModalidad.notifyDataSetChanged();
                                    spModalidad.setSelection(0);

                                    CalendarDay diaActual = CalendarDay.today();
                                    // Only the month and year matter here: cargaDiasBloqueados
                                    // always asks for the whole month, from day 1 to its last day.
                                    cargaDiasBloqueados(diaActual.getDay(), diaActual.getMonth(), diaActual.getYear());
                                    calendarParticulares.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
                // With no stored contact the phone lookup is skipped, the three phone fields stay
                // empty and the user must type a number before adding. Tapping a day also sends
                // that user to the login screen instead.
                if(mainApplication.getContactoPersist() != null){
                    new Thread(new Runnable(){
                        public void run(){
                            // The same number fills the phone field of all three flows, and the
                            // user can still edit it before adding.
                            // If the request fails the fields are left empty.
                            RespuestaDatosParking datosEscuela = WebService.getDatosEscuela(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id);
                            if(datosEscuela == null){
                                return;
                            }
                            telefono = datosEscuela.resultado.telefono;
                            Objects.requireNonNull(activity).runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    etTelefonoParticulares.setText(telefono);
                                    etTelefonoColectivas.setText(telefono);
                                    etTelefonoCursillo.setText(telefono);
                                }
                            });
                        }
                    }).start();
                }
            }else{
                txtDisponibles.setVisibility(View.VISIBLE);
            }
        }else{
            txtDisponibles.setVisibility(View.VISIBLE);
        }
        // The three help buttons act as one group: opening one text hides the other two, and
        // tapping the same button again hides its own text, so at most one help text is visible at
        // a time.
        btnInfo1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                txtInfo2.setVisibility(View.GONE);
                txtInfo3.setVisibility(View.GONE);
                if(txtInfo1.getVisibility() == View.GONE){
                    txtInfo1.setVisibility(View.VISIBLE);
                }else{
                    txtInfo1.setVisibility(View.GONE);
                }
            }
        });
        btnInfo2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                txtInfo1.setVisibility(View.GONE);
                txtInfo3.setVisibility(View.GONE);
                if(txtInfo2.getVisibility() == View.GONE){
                    txtInfo2.setVisibility(View.VISIBLE);
                }else{
                    txtInfo2.setVisibility(View.GONE);
                }
            }
        });
        btnInfo3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                txtInfo1.setVisibility(View.GONE);
                txtInfo2.setVisibility(View.GONE);
                if(txtInfo3.getVisibility() == View.GONE){
                    txtInfo3.setVisibility(View.VISIBLE);
                }else{
                    txtInfo3.setVisibility(View.GONE);
                }
            }
        });

        // Opens the class conditions page in whatever app handles ACTION_VIEW for a web address.
        btnEscuelaCondiciones.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ski-resort.example/es/estatica/225/-1/condiciones-generales-clases-de-esqui"));
                startActivity(browserIntent);
            }
        });
        // Checks run in order, phone, then level, then category. The first failure shows a centred
        // toast and nothing reaches the cart, so a user missing several fields is told about one
        // at a time.
        btnAddParticulares.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(View v){
                if(Funciones.stringNullOrEmpty(etTelefonoParticulares.getText().toString())){
                    Toast toast = Toast.makeText(mainApplication, R.string.rellenar_campos, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(nivelSeleccionado.equals("-1")){
                    Toast toast = Toast.makeText(mainApplication, R.string.seleccionar_nivel, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else if(categoriaSeleccionada.equals("-1")){
                    Toast toast = Toast.makeText(mainApplication, R.string.seleccionar_categoria, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    // The cart gets a copy, so adding again neither appends level and category
                    // twice nor changes the line already in the cart.
                    Producto p = new Gson().fromJson(new Gson().toJson(EscuelaFragment.this.p), Producto.class);
                    // The services card is found by comparing each card's alias with the localized
                    // services string. The loop keeps the last match, and idServicios stays -1
                    // when no card matches, which makes one below.
                    int contadorServicios, idServicios;
                    contadorServicios = 0;
                    idServicios = -1;
                    while(contadorServicios < mainApplication.carrito.tarjetas.size()){
                        if(mainApplication.carrito.tarjetas.get(contadorServicios).alias.equals(getString(R.string.servicios))){
                            idServicios = contadorServicios;
                        }
                        contadorServicios++;
                    }
                    p.telefono = etTelefonoParticulares.getText().toString();
                    // The spinner position indexes the people answer from
                    // cargaPersonasParticulares, so the spinner and respuestaEscuelaPersonas must
                    // come from the same load.
                    p.personas = respuestaEscuelaPersonas.resultado.personas.get(spPersonasParticulares.getSelectedItemPosition()).id;
                    p.nivel = nivelSeleccionado;
                    p.categoria = categoriaSeleccionada;
                    // Level and category names are appended to the product name after the base
                    // name built in cargaProductoParticulares, giving "<product> <day> (<slot>)
                    // <people> <level label> <level> <category label> <category>".
                    p.nombre = p.nombre + " " + getString(R.string.nivel) + " " + p.nivel + " " + getString(R.string.categoria) + " " + p.categoria;
                    if(idServicios != -1){
                        // A true return from añadirProducto is treated as the quantity limit being
                        // exceeded: only the cantidad_excedida toast is shown. On false the cart
                        // button shakes, the host's focused grid item is reset to -1 and the added
                        // toast appears.
                        if(mainApplication.carrito.tarjetas.get(idServicios).añadirProducto(p, 1) == true){
                            Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                            mainApplication.grillaFocusedItem = -1;
                            Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }else if(idServicios == -1){
                        // The new card has an empty first argument, the services alias and the
                        // servicios flag. Being appended, it sits at size() - 1, which is where
                        // the product goes next, and later adds find it by alias.
                        TarjetasCarrito tc = new TarjetasCarrito("", getString(R.string.servicios));
                        tc.servicios = true;
                        mainApplication.carrito.tarjetas.add(tc);
                        if(mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(p, 1) == true){
                            Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                            mainApplication.grillaFocusedItem = -1;
                            Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    // The host's cart button shows the formatted total price and its counter shows
                    // the item count capped for display: a count of 99 shows "99", 100 shows
                    // "99+". This runs after every attempt, whether or not the product went in.
                    GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                    if(mainApplication.carrito.getTotalCantidad() > 99){
                        GrillaActivity.txtCarrito.setText("99+");
                    }else{
                        GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                    }
                }
            }
        });
        // Colectivas check only the phone; the people spinner always has a selection once loaded.
        // The group size goes to the cart as the quantity, so three people add three units of the
        // one-person product.
        btnAddColectivas.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(View v){
                if(Funciones.stringNullOrEmpty(etTelefonoColectivas.getText().toString())){
                    Toast toast = Toast.makeText(mainApplication, R.string.rellenar_campos, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    int contadorServicios, idServicios;
                    contadorServicios = 0;
                    idServicios = -1;
                    while(contadorServicios < mainApplication.carrito.tarjetas.size()){
                        if(mainApplication.carrito.tarjetas.get(contadorServicios).alias.equals(getString(R.string.servicios))){
                            idServicios = contadorServicios;
                        }
                        contadorServicios++;
                    }
                    p.telefono = etTelefonoColectivas.getText().toString();
                    if(idServicios != -1){
                        if(mainApplication.carrito.tarjetas.get(idServicios).añadirProducto(p, personasColectivasInt) == true){
                            Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                            mainApplication.grillaFocusedItem = -1;
                            Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }else if(idServicios == -1){
                        TarjetasCarrito tc = new TarjetasCarrito("", getString(R.string.servicios));
                        tc.servicios = true;
                        mainApplication.carrito.tarjetas.add(tc);
                        if(mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(p, personasColectivasInt) == true){
                            Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                            GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                            mainApplication.grillaFocusedItem = -1;
                            Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                    if(mainApplication.carrito.getTotalCantidad() > 99){
                        GrillaActivity.txtCarrito.setText("99+");
                    }else{
                        GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                    }
                }
            }
        });
        // Cursillo adds every selected row with quantity 1, since each entry was already priced
        // for its people count. Failures are gathered: one toast after the loop reports the limit
        // if any row hit it, and the added toast appears only when none did.
        btnAddCursillo.setOnClickListener(new View.OnClickListener(){
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(View v){
                if(Funciones.stringNullOrEmpty(etTelefonoCursillo.getText().toString())){
                    Toast toast = Toast.makeText(mainApplication, R.string.rellenar_campos, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }else{
                    if(listaProductosCursillo.size() != 0){
                        int contadorServicios, idServicios;
                        boolean cantidad_excedida = false;
                        for(int i = 0; i < listaProductosCursillo.size(); i++){
                            contadorServicios = 0;
                            idServicios = -1;
                            // The services card is searched again for each row. After the first
                            // row creates the card, later rows find it by alias instead of
                            // creating another.
                            while(contadorServicios < mainApplication.carrito.tarjetas.size()){
                                if(mainApplication.carrito.tarjetas.get(contadorServicios).alias.equals(getString(R.string.servicios))){
                                    idServicios = contadorServicios;
                                }
                                contadorServicios++;
                            }
                            // Every row takes the phone as it reads at the moment of the tap,
                            // overwriting any phone set by an earlier add.
                            listaProductosCursillo.get(i).telefono = etTelefonoCursillo.getText().toString();
                            if(idServicios != -1){
                                if(mainApplication.carrito.tarjetas.get(idServicios).añadirProducto(listaProductosCursillo.get(i), 1) == true){
                                    cantidad_excedida = true;
                                }else{
                                    Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                    GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                                    mainApplication.grillaFocusedItem = -1;
                                }
                            }else if(idServicios == -1){
                                TarjetasCarrito tc = new TarjetasCarrito("", getString(R.string.servicios));
                                tc.servicios = true;
                                mainApplication.carrito.tarjetas.add(tc);
                                if(mainApplication.carrito.tarjetas.get(mainApplication.carrito.tarjetas.size() - 1).añadirProducto(listaProductosCursillo.get(i), 1) == true){
                                    cantidad_excedida = true;
                                }else{
                                    Animation myAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                    GrillaActivity.mBtnCarrito.startAnimation(myAnim);
                                    mainApplication.grillaFocusedItem = -1;
                                }
                            }
                        }
                        if(cantidad_excedida == true){
                            Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }else{
                            Toast toast = Toast.makeText(mainApplication, R.string.carrito_add, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        GrillaActivity.mBtnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                        if(mainApplication.carrito.getTotalCantidad() > 99){
                            GrillaActivity.txtCarrito.setText("99+");
                        }else{
                            GrillaActivity.txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                        }
                    }
                }
            }
        });
        // The library reports a month change with a day in that month. Clearing both lists first
        // keeps the new month's answer from mixing with the old one, and the month is stored so
        // class and modality changes reload the same month.
        calendarParticulares.setOnMonthChangedListener(new OnMonthChangedListener(){
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date){
                cuposFechas.clear();
                diasDiaponibles.clear();
                mesSeleccionado = date;
                cargaDiasBloqueados(date.getDay(), date.getMonth(), date.getYear());
            }
        });
        calendarParticulares.setOnDateChangedListener(new OnDateSelectedListener(){
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected){
                // A day can only be used with a stored contact. Otherwise the login screen opens
                // and no flow starts.
                if(mainApplication.getContactoPersist() != null){
                    // The selection mark is cleared at once; the chosen day lives only in
                    // diaSeleccionado, and the calendar shows no lasting selection.
                    widget.setDateSelected(date, false);
                    diaSeleccionado = date;
                    // Class positions 0, 1 and 2 open particulares, colectivas and cursillo, in
                    // the order the service lists the class types. Any further position leaves the
                    // screen unchanged apart from diaSeleccionado.
                    if(spClase.getSelectedItemPosition() == 0){
                        layoutParticulares.setVisibility(View.VISIBLE);
                        layoutPrincipal.setVisibility(View.GONE);
                        layoutSpinners.setVisibility(View.GONE);
                        cargaHorasParticulares();
                        // Scrolling to the top makes the newly shown section start at its first
                        // view rather than where the calendar was.
                        scrollLayout.scrollTo(0, 0);
                    }else if(spClase.getSelectedItemPosition() == 1){
                        layoutColectivas.setVisibility(View.VISIBLE);
                        layoutPrincipal.setVisibility(View.GONE);
                        layoutSpinners.setVisibility(View.GONE);
                        cargaPersonasColectivas();
                        scrollLayout.scrollTo(0, 0);
                    }else if(spClase.getSelectedItemPosition() == 2){

                        // Emptied before the new day's rows load, so selections made for another
                        // day cannot be added with this one.
                        listaProductosCursillo.clear();
                        cargaProductosCursillo();
                        layoutCursillo.setVisibility(View.VISIBLE);
                        layoutPrincipal.setVisibility(View.GONE);
                        layoutSpinners.setVisibility(View.GONE);
                        txtTotalColectivas.setText(Funciones.formatoMoneda(new BigDecimal(0)));
                        scrollLayout.scrollTo(0, 0);
                    }
                }else{
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    getContext().startActivity(intent);
                }
            }
        });
        // Availability depends on both class and modality, so either spinner's change clears the
        // lists and reloads the shown month from day 1.
        spClase.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                cuposFechas.clear();
                diasDiaponibles.clear();
                cargaDiasBloqueados(1, mesSeleccionado.getMonth(), mesSeleccionado.getYear());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        spModalidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                cuposFechas.clear();
                diasDiaponibles.clear();
                cargaDiasBloqueados(1, mesSeleccionado.getMonth(), mesSeleccionado.getYear());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });

        // Going back from the slot list keeps the chosen day and the loaded durations; tapping a
        // day again reloads them.
        btnBackParticulares.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                layoutParticulares.setVisibility(View.GONE);
                layoutPrincipal.setVisibility(View.VISIBLE);
                layoutSpinners.setVisibility(View.VISIBLE);
            }
        });
        // Leaving the final particulares layout clears level and category, so both must be picked
        // again before the next add. The people choice and the product in p are left as they are.
        btnBackParticularesFinal.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                    nivelSeleccionado = "-1";
                    categoriaSeleccionada = "-1";
                    layoutParticularesFinal.setVisibility(View.GONE);
                    layoutParticulares.setVisibility(View.VISIBLE);

            }
        });
        btnBackCursillo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                layoutCursillo.setVisibility(View.GONE);
                layoutPrincipal.setVisibility(View.VISIBLE);
                layoutSpinners.setVisibility(View.VISIBLE);
            }
        });
        btnBackColectivas.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                layoutColectivas.setVisibility(View.GONE);
                layoutPrincipal.setVisibility(View.VISIBLE);
                layoutSpinners.setVisibility(View.VISIBLE);
            }
        });

        // A new duration changes which time slots exist, so the slot grid is reloaded. It also
        // runs when cargaHorasParticulares sets a fresh adapter and selection.
        spDuraciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                cargaFranjasHorariasParticulares();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        // The price depends on the people count, so each change reloads the product, and p with
        // it.
        spPersonasParticulares.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                cargaProductoParticulares();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        spPersonasColectivas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
                // The product answer is posted to the UI thread and read there after this listener
                // returns, so it already sees the group size set on the next line.
                cargaProductoColectivas();
                personasColectivasInt = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView){
            }
        });
        return view;
    }

    /**
     * Takes a 1-based month. A February has 29 days when the year divides by 4 and not by 100,
     * unless it divides by 400: 2024 gives 29, 1900 gives 28, 2000 gives 29. A month outside 1..12
     * gives 0.
     */
    private int ultimoDiaMes(int mes, int año){
        int ultimoDia = 0;
        switch(mes){
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                ultimoDia = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                ultimoDia = 30;
                break;
            case 2:
                if((año % 4 == 0) && (año % 100 != 0 || año % 400 == 0)){
                    ultimoDia = 29;
                }else{
                    ultimoDia = 28;
                }
                break;
        }
        return ultimoDia;
    }

    /**
     * mes is 0-based and is sent 1-based. For mes 1 in 2024, diaFinal is 29 and the range is
     * "1/2/2024" to "29/2/2024". dia does not change the range. Results are added to the shared
     * day lists, so callers clear them first when the month, class or modality changes.
     */
    private void cargaDiasBloqueados(final int dia, final int mes, final int año){
        final int diaFinal = ultimoDiaMes(mes + 1, año);
        // The spinners are read here, on the UI thread: -1 until the class and modality types fill them.
        final int modalidad = spModalidad.getSelectedItemPosition(), clase = spClase.getSelectedItemPosition();
        // The calendar is hidden for the whole load and shown again only from the posted result.
        // While the modality position is still -1 nothing is requested and the calendar stays
        // hidden until a later load.
        calendarParticulares.setVisibility(View.INVISIBLE);
        new Thread(new Runnable(){
            public void run(){
                if(modalidad != -1){
                    // The class position is used as an index alongside the modality one, so both
                    // spinners must already hold the type lists.
                    RespuestaCalendarioParking respuestaCalendarioEscuela = WebService.getCalendarioEscuela(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(modalidad).id,
                            respuestaEscuelaTiposClase.resultado.tipos.get(clase).id, "1" + "/" + (mes + 1) + "/" + año, diaFinal + "/" + (mes + 1) + "/" + año);
                    // Only an error code of "0" fills the lists. With a failed request or any other
                    // code the calendar is still shown again, with nothing added for this load.
                    if(respuestaCalendarioEscuela != null && respuestaCalendarioEscuela.error.equals("0")){
                        for(int i = 0; i < respuestaCalendarioEscuela.resultado.cuposFechas.size(); i++){
                            // A seat count of 0 blocks the day; any other value marks it
                            // available. Each date arrives as day/month/year with a 1-based month:
                            // "15/3/2024" becomes CalendarDay.from(2024, 2, 15).
                            if(respuestaCalendarioEscuela.resultado.cuposFechas.get(i).cupo == 0){
                                String[] fecha = respuestaCalendarioEscuela.resultado.cuposFechas.get(i).fecha.split("/");
                                cuposFechas.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                            }else{
                                String[] fecha = respuestaCalendarioEscuela.resultado.cuposFechas.get(i).fecha.split("/");
                                diasDiaponibles.add(CalendarDay.from(Integer.valueOf(fecha[2]), Integer.valueOf(fecha[1]) - 1, Integer.valueOf(fecha[0])));
                            }
                        }
                    }
                    if(activity != null){
                        activity.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                // Two new decorators are added on every load and none are removed;
                                // since all of them share the same two lists, each one decorates
                                // whatever those lists currently hold.
                                decoradorFechasBloqueadas nuevoAdornamento = new decoradorFechasBloqueadas(cuposFechas);
                                calendarParticulares.addDecorator(nuevoAdornamento);
                                decoradorFechasDisponibles nuevoDiaDisponible = new decoradorFechasDisponibles(diasDiaponibles);
                                calendarParticulares.addDecorator(nuevoDiaDisponible);
                                calendarParticulares.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }).start();
    }
    /**
     * Durations depend on modality and day only, which is why class, duration or slot values are
     * not sent.
     */
    private void cargaHorasParticulares(){
        new Thread(new Runnable(){
            public void run(){
                duraciones.clear();
                // Durations depend only on modality and day. Once they arrive, the spinner goes
                // back to the first duration and its time slots are loaded. A failed request shows
                // the error and keeps the previous answer.
                RespuestaEscuelaDuraciones respuesta = WebService.getEscuelaDuraciones(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear());
                if(respuesta == null){
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                errorGenerico();
                            }
                        });
                    }
                    return;
                }
                respuestaEscuelaDuraciones = respuesta;
                for(int i = 0; i < respuestaEscuelaDuraciones.resultado.duraciones.size(); i++){
                    duraciones.add(respuestaEscuelaDuraciones.resultado.duraciones.get(i).nombre);
                }
                if(getActivity() == null){
                    return;
                }
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // Rebuilding the adapter from duraciones and selecting position 0 keeps
                        // spinner positions in step with respuestaEscuelaDuraciones. The slots for
                        // that first duration are then loaded directly.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, duraciones);
                        spDuraciones.setAdapter(dataAdapter);
                        dataAdapter.notifyDataSetChanged();
                        spDuraciones.setSelection(0);
                        cargaFranjasHorariasParticulares();
                    }
                });
            }
        }).start();
    }
    private void cargaFranjasHorariasParticulares(){
        new Thread(new Runnable(){
            public void run(){
                // The spinners are read on this worker thread, and the duration position indexes
                // the answer from cargaHorasParticulares, so that answer must have arrived before
                // slots are requested.
                RespuestaEscuelaFranjasHorarias respuesta = WebService.getEscuelaFranjasHorarias(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), respuestaEscuelaDuraciones.resultado.duraciones.get(spDuraciones.getSelectedItemPosition()).id);
                if(getActivity() == null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // A failed request shows the error and keeps the previous slots.
                        if(respuesta == null){
                            errorGenerico();
                            return;
                        }
                        respuestaEscuelaFranjasHorarias = respuesta;
                        FranjasHorariasAdapter adaptador = new FranjasHorariasAdapter(mainApplication, Objects.requireNonNull(getContext()), respuestaEscuelaFranjasHorarias.resultado.franjasHorarias, new ListItemClickListener(){
                            @Override
                            public void onRetryClick(View view, int position){
                                // Tapping a slot stores its id and name, moves to the final layout
                                // and loads the people options, which then lead to the product,
                                // level and category loads.
                                franjaHorariaParticular = respuestaEscuelaFranjasHorarias.resultado.franjasHorarias.get(position).id;
                                franjaHorariaParticularStr = respuestaEscuelaFranjasHorarias.resultado.franjasHorarias.get(position).nombre;
                                layoutParticularesFinal.setVisibility(View.VISIBLE);
                                layoutParticulares.setVisibility(View.GONE);
                                cargaPersonasParticulares();
                            }
                        });
                        recyclerFranjasHorarias.setAdapter(adaptador);
                        // The adapter is replaced with every load; the same grid layout object is
                        // set again each time.
                        recyclerFranjasHorarias.setLayoutManager(layout);
                    }
                });
            }
        }).start();
    }

    private void cargaPersonasParticulares(){
        // Cleared on the UI thread before the request, while the worker thread fills it after a
        // successful answer.
        personasParticulares.clear();
        new Thread(new Runnable(){
            public void run(){
                // People options for particulares depend on duration and time slot as well as on
                // day, class and modality. A failed request shows the error, keeps the previous
                // answer and hides adding.
                RespuestaEscuelaPersonas respuesta = WebService.getEscuelaPersonas(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                        respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(),
                        respuestaEscuelaDuraciones.resultado.duraciones.get(spDuraciones.getSelectedItemPosition()).id, franjaHorariaParticular);
                if(respuesta == null){
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                errorGenerico();
                                // Hiding the add button stops the user from adding with people
                                // options that belong to an earlier slot.
                                btnAddParticulares.setVisibility(View.GONE);
                            }
                        });
                    }
                    return;
                }
                respuestaEscuelaPersonas = respuesta;
                for(int i = 0; i < respuestaEscuelaPersonas.resultado.personas.size(); i++){
                    personasParticulares.add(respuestaEscuelaPersonas.resultado.personas.get(i).nombre);
                }
                if(getActivity() == null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, personasParticulares);
                        spPersonasParticulares.setAdapter(dataAdapter);
                        dataAdapter.notifyDataSetChanged();
                        // Selecting position 0 gives the product request a valid people index.
                        // Product and level loads start only after the people answer is in place,
                        // because cargaProductoParticulares reads it.
                        spPersonasParticulares.setSelection(0);
                        cargaProductoParticulares();
                        cargaNivelesParticulares();
                    }
                });
            }
        }).start();
    }

    private void cargaPersonasColectivas(){
        personasColectivas.clear();
        new Thread(new Runnable(){
            public void run(){
                // Colectivas have no duration or time slot, so both are sent as -1. A failed request
                // shows the error, keeps the previous answer and hides adding.
                RespuestaEscuelaPersonas respuesta = WebService.getEscuelaPersonas(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                        respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), -1, -1);
                if(respuesta == null){
                    if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                errorGenerico();
                                btnAddColectivas.setVisibility(View.GONE);
                            }
                        });
                    }
                    return;
                }
                respuestaEscuelaPersonas = respuesta;
                for(int i = 0; i < respuestaEscuelaPersonas.resultado.personas.size(); i++){
                    personasColectivas.add(respuestaEscuelaPersonas.resultado.personas.get(i).nombre);
                }
                if(getActivity() == null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, personasColectivas);
                        spPersonasColectivas.setAdapter(dataAdapter);
                        dataAdapter.notifyDataSetChanged();
                        spPersonasColectivas.setSelection(0);
                        // The colectivas product is loaded only once the people spinner has
                        // options, so the people name shown under the total can be read from the
                        // answer.
                        cargaProductoColectivas();
                    }
                });
            }
        }).start();
    }

    /**
     * Levels and categories depend on no selection, so only the ticket is sent; both lists are
     * fetched again every time people options load.
     */
    private void cargaNivelesParticulares(){
        new Thread(new Runnable(){
            public void run(){
                RespuestaEscuelaTiposClase niveles = WebService.getEscuelaNiveles(mainApplication.getLoginPersist().ticket);
                RespuestaEscuelaTiposClase categorias = WebService.getEscuelaCategorias(mainApplication.getLoginPersist().ticket);
                if(getActivity() == null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        // If either request fails the error is shown and the previous grids stay.
                        if(niveles == null || categorias == null){
                            errorGenerico();
                            return;
                        }
                        respuestaEscuelaNiveles = niveles;
                        respuestaEscuelaCategorias = categorias;
                        NivelesEscuelaAdapter adaptador = new NivelesEscuelaAdapter(mainApplication, Objects.requireNonNull(getContext()), respuestaEscuelaNiveles.resultado.tipos, new ListItemClickListener(){
                            @Override
                            public void onRetryClick(View view, int position){
                                // The stored value is the level's name; it goes into p.nivel and
                                // the product name only when the add button is tapped. The grid is
                                // redrawn and the product reloaded, which rebuilds p without level
                                // or category.
                                nivelSeleccionado = respuestaEscuelaNiveles.resultado.tipos.get(position).nombre;
                                recyclerNiveles.getAdapter().notifyDataSetChanged();
                                cargaProductoParticulares();
                            }
                        });
                        NivelesEscuelaAdapter adaptadorCategorias = new NivelesEscuelaAdapter(mainApplication, Objects.requireNonNull(getContext()), respuestaEscuelaCategorias.resultado.tipos, new ListItemClickListener(){
                            @Override
                            public void onRetryClick(View view, int position){
                                // Same as for levels: the category name is kept for the add
                                // button, the grid is redrawn and the product reloaded.
                                categoriaSeleccionada = respuestaEscuelaCategorias.resultado.tipos.get(position).nombre;
                                recyclerCategorias.getAdapter().notifyDataSetChanged();
                                cargaProductoParticulares();
                            }
                        });
                        recyclerNiveles.setAdapter(adaptador);
                        recyclerNiveles.setLayoutManager(layoutNiveles);

                        recyclerCategorias.setAdapter(adaptadorCategorias);
                        recyclerCategorias.setLayoutManager(layoutCategorias);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread. An empty people list shows the server's message and hides adding
     * without any request, because no people id could be sent. The request itself then runs on a
     * worker thread.
     */
    public void cargaProductoParticulares(){
        if(respuestaEscuelaPersonas.resultado.personas.size() == 0){
            Toast toast = Toast.makeText(mainApplication, respuestaEscuelaPersonas.mensajeError, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            btnAddParticulares.setVisibility(View.GONE);
        }else{
            btnAddParticulares.setVisibility(View.VISIBLE);
            new Thread(new Runnable(){
                public void run(){
                    RespuestaProductosForfait respuestaProductosEscuela = WebService.getProductosEscuela(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                            respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(),
                            respuestaEscuelaDuraciones.resultado.duraciones.get(spDuraciones.getSelectedItemPosition()).id, respuestaEscuelaPersonas.resultado.personas.get(spPersonasParticulares.getSelectedItemPosition()).id, franjaHorariaParticular);
                    if(getActivity() == null){
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable(){
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void run(){
                            // Only the first product of the answer is used. A failed request or an
                            // empty list shows the server's message, or the generic error when no
                            // answer came, and hides adding, while p keeps its previous value.
                            if(respuestaProductosEscuela != null && respuestaProductosEscuela.resultado.productos.size() != 0){
                                btnAddParticulares.setVisibility(View.VISIBLE);
                                p = new Producto();
                                p.id = respuestaProductosEscuela.resultado.productos.get(0).id;
                                p.idAux = respuestaProductosEscuela.resultado.productos.get(0).idAux;
                                // Example name: "<product> <day label> 5/1/2024 (<slot>) <people
                                // label> <people name>". Level and category are appended later, on
                                // a copy, by the add button.
                                p.nombre = respuestaProductosEscuela.resultado.productos.get(0).nombre + " " + getString(R.string.dia) + " " + diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear() + " (" + franjaHorariaParticularStr + ") " + getString(R.string.personas) + " " + respuestaEscuelaPersonas.resultado.personas.get(spPersonasParticulares.getSelectedItemPosition()).nombre;
                                p.productoTipoId = respuestaProductosEscuela.resultado.productos.get(0).productoTipoId;
                                p.productoCategoriaClienteId = respuestaProductosEscuela.resultado.productos.get(0).productoCategoriaClienteId;
                                p.imagenId = respuestaProductosEscuela.resultado.productos.get(0).imagenId;
                                p.duracionId = respuestaProductosEscuela.resultado.productos.get(0).duracionId;
                                p.precio = respuestaProductosEscuela.resultado.productos.get(0).precio;
                                p.precioRac = respuestaProductosEscuela.resultado.productos.get(0).precioRac;
                                p.datado = respuestaProductosEscuela.resultado.productos.get(0).datado;
                                p.ahorro = respuestaProductosEscuela.resultado.productos.get(0).ahorro;
                                p.descripcion = respuestaProductosEscuela.resultado.productos.get(0).descripcion;
                                p.cantidadMax = respuestaProductosEscuela.resultado.productos.get(0).cantidadMax;
                                p.tipoFormaPago = respuestaProductosEscuela.resultado.productos.get(0).tipoFormaPago;
                                p.seguro = respuestaProductosEscuela.resultado.productos.get(0).seguro;
                                p.idCupoFranjaHoraria = respuestaProductosEscuela.resultado.productos.get(0).idCupoFranjaHoraria;
                                p.fechaUso = diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear();
                                p.tipoClase = respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id;
                                // The shown total is the product's own price; the people count was
                                // already sent in the request.
                                txtTotalParticulares.setText(Funciones.formatoMoneda(respuestaProductosEscuela.resultado.productos.get(0).precio));
                                txtInfoParticulares.setText(respuestaProductosEscuela.resultado.productos.get(0).nombre);
                                txtFechaParticulares.setText(p.fechaUso);
                            }else{
                                Toast toast = Toast.makeText(mainApplication, respuestaProductosEscuela != null ? respuestaProductosEscuela.mensajeError : getString(R.string.error_generico), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                btnAddParticulares.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Colectivas send no duration or slot (-1) and ask for one person, so the answer gives a unit
     * price that is multiplied by the group size for the shown total.
     */
    public void cargaProductoColectivas(){
        new Thread(new Runnable(){
            public void run(){
                RespuestaProductosForfait respuestaProductosEscuela = WebService.getProductosEscuela(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                        respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), -1, 1, -1);
                if(getActivity() == null){
                    return;
                }
                getActivity().runOnUiThread(new Runnable(){
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run(){
                        if(respuestaProductosEscuela != null && respuestaProductosEscuela.resultado.productos.size() != 0){
                            btnAddColectivas.setVisibility(View.VISIBLE);
                            p = new Producto();
                            p.id = respuestaProductosEscuela.resultado.productos.get(0).id;
                            p.idAux = respuestaProductosEscuela.resultado.productos.get(0).idAux;
                            // The name always ends in one person, while the group size reaches the
                            // cart as the quantity. Unlike the particulares name, no spaces are
                            // added around the day label.
                            p.nombre = respuestaProductosEscuela.resultado.productos.get(0).nombre + getString(R.string.dia) + diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear() + " " + getString(R.string.personas) + " 1";
                            p.productoTipoId = respuestaProductosEscuela.resultado.productos.get(0).productoTipoId;
                            p.productoCategoriaClienteId = respuestaProductosEscuela.resultado.productos.get(0).productoCategoriaClienteId;
                            p.imagenId = respuestaProductosEscuela.resultado.productos.get(0).imagenId;
                            p.duracionId = respuestaProductosEscuela.resultado.productos.get(0).duracionId;
                            p.precio = respuestaProductosEscuela.resultado.productos.get(0).precio;
                            p.precioRac = respuestaProductosEscuela.resultado.productos.get(0).precioRac;
                            p.datado = respuestaProductosEscuela.resultado.productos.get(0).datado;
                            p.ahorro = respuestaProductosEscuela.resultado.productos.get(0).ahorro;
                            p.descripcion = respuestaProductosEscuela.resultado.productos.get(0).descripcion;
                            p.cantidadMax = respuestaProductosEscuela.resultado.productos.get(0).cantidadMax;
                            p.tipoFormaPago = respuestaProductosEscuela.resultado.productos.get(0).tipoFormaPago;
                            p.seguro = respuestaProductosEscuela.resultado.productos.get(0).seguro;
                            p.idCupoFranjaHoraria = respuestaProductosEscuela.resultado.productos.get(0).idCupoFranjaHoraria;
                            p.personas = 1;
                            p.fechaUso = diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear();
                            p.tipoClase = respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id;
                            // Example: a unit price of 25.00 with three people shows 75.00.
                            // personasColectivasInt is read here on the UI thread, after the
                            // spinner listener has set it.
                            txtTotalColectivas.setText(Funciones.formatoMoneda(respuestaProductosEscuela.resultado.productos.get(0).precio.multiply(new BigDecimal(personasColectivasInt))));
                            txtInfoColectivas.setText(respuestaEscuelaPersonas.resultado.personas.get(spPersonasColectivas.getSelectedItemPosition()).nombre + " pers.");
                            txtFechaColectivas.setText(p.fechaUso);
                            txtNombreProductoColectivas.setText(respuestaProductosEscuela.resultado.productos.get(0).nombre);
                        }else{
                            Toast toast = Toast.makeText(mainApplication, respuestaProductosEscuela != null ? respuestaProductosEscuela.mensajeError : getString(R.string.error_generico), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            btnAddColectivas.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Both requests run on this thread: products for one person, and the people options for the
     * same day, class and modality. The local people answer shadows the field, so the particulares
     * and colectivas answer is left alone.
     */
    public void cargaProductosCursillo(){
        new Thread(new Runnable(){
            public void run(){
                RespuestaProductosForfait respuestaProductosEscuela = WebService.getProductosEscuela(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                        respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), -1, 1, -1);
                RespuestaEscuelaPersonas respuestaEscuelaPersonas = WebService.getEscuelaPersonas(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                        respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), -1, -1);
                if(getActivity() == null){
                    return;
                }
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable(){
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run(){
                        // The date label is set before the null check, so it shows the tapped day
                        // even when the rows fail to load.
                        txtFechaCursillo.setText(diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear());
                        // If either request fails the error is shown and the rows stay as they were.
                        if(respuestaEscuelaPersonas == null || respuestaProductosEscuela == null){
                            errorGenerico();
                            return;
                        }
                        // "0" is put first so each row can be set back to no people. With people
                        // options "1", "2", "3" each row offers "0", "1", "2", "3".
                        ArrayList<String> rangoPersonas = new ArrayList<>();
                        rangoPersonas.add("0");
                        for(int i = 0; i < respuestaEscuelaPersonas.resultado.personas.size(); i++){
                            rangoPersonas.add(respuestaEscuelaPersonas.resultado.personas.get(i).nombre);
                        }
                        ProductosEscuelaCursilloAdapter adaptador = new ProductosEscuelaCursilloAdapter(mainApplication, getContext(), respuestaProductosEscuela.resultado.productos, rangoPersonas, new ListItemComplexClickListener(){
                            @Override
                            public void onRetryClick(View view, int posicion, int personas){
                                // The row's position, chosen people count and product id go to
                                // cargaListaProductosCursillo, which prices that row and updates
                                // listaProductosCursillo.
                                cargaListaProductosCursillo(posicion, personas, respuestaProductosEscuela.resultado.productos.get(posicion).id);
                            }
                        });
                        recyclerProductosCursillo.setLayoutManager(layoutProductosCursillo);
                        recyclerProductosCursillo.setAdapter(adaptador);
                    }
                });
            }
        }).start();
    }

    /**
     * A non-zero count prices the row on a worker thread and replaces the row's entry, matched by
     * product id. A count of 0 removes the entry right away on the calling thread. Either way the
     * shown total is recomputed from the whole list.
     */
    public void cargaListaProductosCursillo(final int posicion, final int personas, final int id){
        if(personas != 0){
            new Thread(new Runnable(){
                public void run(){
                    RespuestaProductosForfait respuestaProductosEscuela = WebService.getProductosEscuela(mainApplication.getLoginPersist().ticket, respuestaEscuelaTiposModalidad.resultado.tipos.get(spModalidad.getSelectedItemPosition()).id,
                            respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id, diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear(), -1, personas, -1);
                    if(getActivity() == null){
                        return;
                    }
                    if(respuestaProductosEscuela != null && respuestaProductosEscuela.resultado.productos.size() != 0){
                        Producto p = new Producto();
                        // The row's position is reused as an index into this answer, so it relies
                        // on the service listing the products in the same order for any people
                        // count.
                        p.id = respuestaProductosEscuela.resultado.productos.get(posicion).id;
                        p.idAux = respuestaProductosEscuela.resultado.productos.get(posicion).idAux;
                        p.nombre = respuestaProductosEscuela.resultado.productos.get(posicion).nombre + getString(R.string.dia) + diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear() + " " + getString(R.string.personas) + " " + personas;
                        p.productoTipoId = respuestaProductosEscuela.resultado.productos.get(posicion).productoTipoId;
                        p.productoCategoriaClienteId = respuestaProductosEscuela.resultado.productos.get(posicion).productoCategoriaClienteId;
                        p.imagenId = respuestaProductosEscuela.resultado.productos.get(posicion).imagenId;
                        p.duracionId = respuestaProductosEscuela.resultado.productos.get(posicion).duracionId;
                        p.precio = respuestaProductosEscuela.resultado.productos.get(posicion).precio;
                        p.precioRac = respuestaProductosEscuela.resultado.productos.get(posicion).precioRac;
                        p.datado = respuestaProductosEscuela.resultado.productos.get(posicion).datado;
                        p.ahorro = respuestaProductosEscuela.resultado.productos.get(posicion).ahorro;
                        p.descripcion = respuestaProductosEscuela.resultado.productos.get(posicion).descripcion;
                        p.cantidadMax = respuestaProductosEscuela.resultado.productos.get(posicion).cantidadMax;
                        p.tipoFormaPago = respuestaProductosEscuela.resultado.productos.get(posicion).tipoFormaPago;
                        p.seguro = respuestaProductosEscuela.resultado.productos.get(posicion).seguro;
                        p.idCupoFranjaHoraria = respuestaProductosEscuela.resultado.productos.get(posicion).idCupoFranjaHoraria;
                        p.personas = personas;
                        p.fechaUso = diaSeleccionado.getDay() + "/" + (diaSeleccionado.getMonth() + 1) + "/" + diaSeleccionado.getYear();
                        p.tipoClase = respuestaEscuelaTiposClase.resultado.tipos.get(spClase.getSelectedItemPosition()).id;
                        // Removing any entry with the row's id before adding keeps one entry per
                        // product: a row set to 2 and then to 3 people leaves only the 3-person
                        // entry.
                        for(int j = 0; j < listaProductosCursillo.size(); j++){
                            if(listaProductosCursillo.get(j).id == id){
                                listaProductosCursillo.remove(j);
                            }
                        }
                        listaProductosCursillo.add(p);
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                btnAddCursillo.setVisibility(View.VISIBLE);
                                // The button reappears only once a priced entry exists, and the
                                // total covers every row chosen so far.
                                txtTotalCursillo.setText(precioTotalCursillo());
                            }
                        });
                    }else{
                        // Toast and view changes must run on the UI thread
                        getActivity().runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                                Toast toast = Toast.makeText(mainApplication, respuestaProductosEscuela != null ? respuestaProductosEscuela.mensajeError : getString(R.string.error_generico), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                btnAddCursillo.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }).start();
        }else{
            // Setting a row back to 0 removes its entry without a request; the add button keeps
            // its current visibility even when the list becomes empty.
            for(int j = 0; j < listaProductosCursillo.size(); j++){
                if(listaProductosCursillo.get(j).id == id){
                    listaProductosCursillo.remove(j);
                }
            }
            txtTotalCursillo.setText(precioTotalCursillo());
        }
    }

    /**
     * Adds the stored price of each entry, already priced for its people count. Entries of 40.00
     * and 55.00 give 95.00, and an empty list gives the formatted zero.
     */
    public String precioTotalCursillo(){
        BigDecimal precioTotal = new BigDecimal(0);
        for(int i = 0; i < listaProductosCursillo.size(); i++){
            precioTotal = precioTotal.add(listaProductosCursillo.get(i).precio);
        }
        return Funciones.formatoMoneda(precioTotal);
    }
    //Clase para decorar las fechas que no estan disponibles
    public class decoradorFechasBloqueadas implements DayViewDecorator{
        /**
         * Holds the shared cuposFechas list itself, not a copy, so the days it disables change
         * whenever that list is refilled.
         */
        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasBloqueadas(ArrayList<CalendarDay> fechas){
            this.fechas = fechas;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day){
            // contains relies on CalendarDay equality, so a day matches by its date, not by object
            // identity.
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view){
            // Disabled days cannot be tapped, so onDateSelected never starts a flow for a day
            // without seats.
            view.setDaysDisabled(true);
        }
    }

    //Clase para decorar las fechas que están disponibles
    public class decoradorFechasDisponibles implements DayViewDecorator{
        /**
         * Holds the shared diasDiaponibles list itself, so the days it highlights follow every
         * refill of that list.
         */
        private final ArrayList<CalendarDay> fechas;

        public decoradorFechasDisponibles(ArrayList<CalendarDay> fechas){
            this.fechas = fechas;
        }

        @Override
        public boolean shouldDecorate(CalendarDay day){
            return fechas.contains(day);
        }

        @Override
        public void decorate(DayViewFacade view){
            // The highlight is only a background: available days stay tappable like any other
            // enabled day.
            view.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.calendario_dias_disponibles));
        }
    }

    /** The generic error, centred like the screen's other messages, for a request that got no answer. */
    private void errorGenerico(){
        // Built with the application context, so showing it does not need the fragment to still
        // have an activity.
        Toast toast = Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
