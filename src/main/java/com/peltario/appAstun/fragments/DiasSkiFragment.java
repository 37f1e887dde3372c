/*
 * Shows the ski days available for a customer category, lets the user pick one, optionally add
 * insurance, and put it in the cart of the selected card. newInstance packs the card number,
 * category index and the first insurance product into the arguments. onCreateView reads them,
 * wires the buttons and, for a loaded customer, starts cargarGrilla, which fetches the grid on a
 * worker thread and builds the adapter on the UI thread. Tapping a day copies its data into the
 * shared producto field and reveals the add controls; the add button then asks for a quantity and
 * stores a copy in the matching card of MainApplication's cart. It relies on static state in
 * GrillaActivity and on mainApplication.grillaFocusedItem.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.adapters.GrillaAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaGridCategoriaCliente;
import com.peltario.appAstun.webservice.model.RespuestaProductos;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiasSkiFragment extends Fragment
{
    /**
     * Grid entries from the last successful fetch, written on the worker thread in cargarGrilla
     * and read on the UI thread by the adapter and the click handler.
     */
    private List<RespuestaGridCategoriaCliente.Resultado.GridCategoriaCliente> grillaList;
    private GrillaAdapter mGrillaAdapter;
    private RecyclerView mGrillaLista;
    private LinearLayoutManager layoutManager;
    private Activity activity;
    private View vwTotal;
    private Toolbar mToolbar;
    private Pie mPie;
    /**
     * Card number whose cart entry receives the product; the "-1" default is replaced by the
     * "numero" argument in onCreateView.
     */
    private String numero="-1";
    private Button btnAdd, btnCarrito, btnSkipass, btnSeguro;
    private Switch swSeguro;
    private TextView txtCarrito,txtTotal;
    private TextView txtDisponibles;
    private String ticket;
    private String nombreSeguro;
    private int precioSeguro;
    private MainApplication mainApplication;
    private LayoutInflater inflater;
    /**
     * Filled from the tapped grid entry; the add button copies it rather than adding it, so later
     * taps don't alter what is already in the cart.
     */
    public Producto producto = new Producto();
    private static final String DATETIME_PATTERN = "d MMM";
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);
    /**
     * Becomes true once a grid entry has been tapped; the add button ignores clicks until then.
     */
    private boolean seleccionado = false;
    /**
     * Position of the tapped grid entry, reset to -1 each time cargarGrilla runs.
     */
    private int grillaIndexSel = -1;
    public static int focusedItem = -1;
    private ProgressBar diasCargando;
    private boolean clienteCargado;
    /**
     * Copied from the arguments; cargarGrilla only fetches when this is above -1.
     */
    private int catClienteIndexSel;

    public DiasSkiFragment() {
        // Required empty public constructor
    }
    /**
     * Packs everything the fragment needs into its arguments, so onCreateView reads only the
     * Bundle.
     */
    public static DiasSkiFragment newInstance(boolean clienteCargado,int catClienteIndexSel,RespuestaProductos.Resultado resultado,String numero)
    {
        DiasSkiFragment fragment = new DiasSkiFragment();
        Bundle args = new Bundle();
        args.putBoolean("clienteCargado", clienteCargado);
        args.putInt("catClienteIndexSel", catClienteIndexSel);
        args.putString("numero", numero);
        // Only the first product of the result is treated as insurance; a null or empty result
        // leaves every insurance key out, which later keeps the insurance controls hidden.
        if((resultado != null) && (resultado.productos.size() != 0)) {
            args.putString("nombreSeguro", resultado.productos.get(0).nombre);
            args.putBoolean("datadoSeguro", resultado.productos.get(0).datado);
            args.putInt("idSeguro", resultado.productos.get(0).id);
            args.putInt("candtidadMaxSeguro", resultado.productos.get(0).cantidadMax);
            // The price text loses its "$" and "." before parsing, so "$1.500" becomes 1500; any
            // other character left over makes Integer.parseInt throw NumberFormatException.
            String aux = resultado.productos.get(0).precio.toString().replace("$", "").replace(".", "");
            args.putInt("precioSeguroInt", Integer.parseInt(aux));
            args.putString("precioSeguroString", Funciones.formatoMoneda(new BigDecimal(Integer.parseInt(aux))));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cached here because onCreateView reads the login ticket from it, and onCreate always
        // runs before onCreateView.
        mainApplication = ((MainApplication) getActivity().getApplication());
    }
    @Override
    public void onResume()
    {
        super.onResume();
        mainApplication = ((MainApplication) getActivity().getApplication());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_dias_ski, container, false);
        activity= getActivity();
        mGrillaLista = (RecyclerView)view.findViewById(R.id.grilla_lista);
        vwTotal = view.findViewById(R.id.vw_total);
        btnAdd = (Button) view.findViewById(R.id.boton_add);
        // These three views are looked up in the host activity's layout, not the fragment's, so
        // the host must contain these ids or later calls on them throw NullPointerException.
        btnCarrito = (Button) getActivity().findViewById(R.id.btn_grilla_carrito);
        btnSkipass =(Button) getActivity().findViewById(R.id.btn_grilla_tarjeta);
        btnSeguro = (Button) view.findViewById(R.id.btn_seguro);
        txtCarrito=(TextView) getActivity().findViewById(R.id.txt_carrito);
        swSeguro= (Switch) view.findViewById(R.id.switch_seguro);
        diasCargando= (ProgressBar) view.findViewById(R.id.grilla_cargando);
        txtTotal = (TextView) view.findViewById(R.id.txt_total);
        numero = getArguments().getString("numero");
        txtDisponibles= (TextView) view.findViewById(R.id.txt_disponibles);
        // Everything except the progress bar starts hidden; the grid click handler and
        // cargarGrilla reveal the parts they need.
        txtDisponibles.setVisibility(View.GONE);
        mGrillaLista.setVisibility(View.GONE);
        btnAdd.setVisibility(View.GONE);
        btnSeguro.setVisibility(View.GONE);
        swSeguro.setVisibility(View.GONE);
        txtTotal.setVisibility(View.GONE);
        vwTotal.setVisibility(View.GONE);
        diasCargando.setVisibility(View.VISIBLE);



        // Horizontal, so the days scroll side by side.
        layoutManager = new LinearLayoutManager(getContext(),  LinearLayoutManager.HORIZONTAL, false);

        mGrillaLista.setLayoutManager(layoutManager);
        clienteCargado=getArguments().getBoolean("clienteCargado");
        catClienteIndexSel=getArguments().getInt("catClienteIndexSel");
        // Stored in a field, though cargarGrilla reads the ticket from the application again.
        ticket = mainApplication.getLoginPersist().ticket;
        // Without a loaded customer no fetch starts, so the progress bar stays visible.
        if(clienteCargado){
            cargarGrilla();
        }

        // newInstance sets both strings together, so they are either both present or both null.
        if (getArguments().getString("precioSeguroString")==null&&getArguments().getString("nombreSeguro")==null)
        {
            btnSeguro.setVisibility(View.GONE);
            swSeguro.setVisibility(View.GONE);
        }
        else if(getArguments().getString("precioSeguroString")!=null&&getArguments().getString("nombreSeguro")!=null)
        {
            btnSeguro.setVisibility(View.VISIBLE);
            swSeguro.setVisibility(View.VISIBLE);
            swSeguro.setText(getArguments().getString("precioSeguroString")+" "+getArguments().getString("nombreSeguro"));
        }
        // Shows an information dialog with the insurance price; its accept button only closes it.
        btnSeguro.setOnClickListener( new View.OnClickListener()
        { @Override public void onClick(View view)
            { AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View alertView = inflater.inflate(R.layout.alert_window_seguro_info, null);
                TextView txtSeguro= (TextView) alertView.findViewById(R.id.txt_extension_uso_2);
                txtSeguro.setText(getString(R.string.por_solo)+ " "+getArguments().getString("precioSeguroString")+"!!");
                builder.setView(alertView);
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int id){ } });
                builder.show(); } });


        swSeguro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Does nothing while the total still shows the "PRECIO" placeholder, that is
                // before any day was tapped.
                if((txtTotal.getText()==null)||(txtTotal.getText()!=null&&txtTotal.getText().equals("PRECIO"))||(txtTotal.getText()==null&&txtTotal.getText().equals("PRECIO"))) {
                } else {
                    // Removes the euro sign, dots and commas before parsing; for example "€1.200"
                    // with an insurance price of 300 becomes 1200 + 300 = 1500, formatted back
                    // through Funciones.formatoMoneda, and unchecking subtracts the same 300.
                    String auxActualText = txtTotal.getText().toString().replace("€", "").replace(".", "");
                    if (b) {
                        // producto.seguro follows the switch, but the cart copy built by the add
                        // button reads swSeguro.isChecked() instead.
                        producto.seguro = true;
                        // getInt returns 0 when no insurance was passed, so the total is then
                        // unchanged.
                        int aux = Integer.parseInt(auxActualText.replaceAll(",", "")) + getArguments().getInt("precioSeguroInt");
                        BigDecimal bigDecimal = new BigDecimal(aux);
                        txtTotal.setText(Funciones.formatoMoneda(bigDecimal));
                    } else {
                        producto.seguro = false;
                        int aux = Integer.parseInt(auxActualText.replaceAll(",", "")) - getArguments().getInt("precioSeguroInt");
                        BigDecimal bigDecimal = new BigDecimal(aux);
                        txtTotal.setText(Funciones.formatoMoneda(bigDecimal));
                    }
                }
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            { if(seleccionado){
                final Producto productoCarrito= new Producto();
                // The static flag on GrillaActivity says whether a card is chosen; without one, a
                // toast and a shake of the card button ask for it.
                if(GrillaActivity.tarjetaSeleccionada){
                ArrayList<Integer> numeros = new ArrayList<Integer>();
                    for (int i = 1; i <= producto.cantidadMax; i++) {
                        numeros.add(i);
                    }
                    //ask cantidad
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View alertView = inflater.inflate(R.layout.alert_window_cantidad_dias,null);
                    builder.setView(alertView);
                    Button btnMas = (Button) alertView.findViewById(R.id.btn_mas);
                    Button btnMenos= (Button) alertView.findViewById(R.id.btn_menos);
                    final TextView txtCantidad = (TextView) alertView.findViewById(R.id.txt_cantidad);
                    btnMas.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The quantity starts at whatever text the layout gives txt_cantidad
                            // and these two buttons keep it between 1 and producto.cantidadMax.
                            if(Integer.parseInt(txtCantidad.getText().toString())<producto.cantidadMax){
                                txtCantidad.setText(String.valueOf(Integer.parseInt(txtCantidad.getText().toString())+1));
                            }
                        }
                    });
                    btnMenos.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(Integer.parseInt(txtCantidad.getText().toString())>1){
                                txtCantidad.setText(String.valueOf(Integer.parseInt(txtCantidad.getText().toString())-1));
                            }
                        }
                    });
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Looks for the cart card whose number equals this fragment's numero and
                        // whose alias equals the card button label shown in GrillaActivity.
                        for(int i=0;i<mainApplication.carrito.tarjetas.size();i++)
                        {
                            if(mainApplication.carrito.tarjetas.get(i).numero.equals(numero))
                            {
                                if(mainApplication.carrito.tarjetas.get(i).alias.equals(GrillaActivity.mBtnSelTarjeta.getText()))
                                {
                                    // A fresh Producto is filled from the shared one, so the cart
                                    // entry keeps this selection even after another day is tapped.
                                    productoCarrito.nombre=producto.nombre;
                                    productoCarrito.id=producto.id;
                                    productoCarrito.precio=producto.precio;
                                    productoCarrito.tipo=1;
                                    productoCarrito.cantidadMax=producto.cantidadMax;
                                    productoCarrito.fechaUso=producto.fechaUso;
                                    productoCarrito.tipoFormaPago=producto.tipoFormaPago;
                                    // fechaUso is passed through WebService.stringToDate and then
                                    // dateToString, so it ends up in the form dateToString
                                    // produces.
                                    productoCarrito.fechaUso = WebService.dateToString(WebService.stringToDate(productoCarrito.fechaUso));
                                    productoCarrito.fechaInicio=producto.fechaInicio;
                                    productoCarrito.fechaFin=producto.fechaFin;
                                    if (swSeguro.isChecked())
                                    {
                                        productoCarrito.seguro=true;
                                        // With insurance on, the price grows by precioSeguroInt
                                        // and the name gets a suffix, so "Día" with insurance 300
                                        // becomes "Día + Seguro ($300)".
                                        productoCarrito.precio = productoCarrito.precio.add(new BigDecimal(getArguments().getInt("precioSeguroInt")));
                                        productoCarrito.nombre = productoCarrito.nombre + " + Seguro" + " ($" + getArguments().getInt("precioSeguroInt") + ")";
                                    }
                                    // A true result from añadirProducto is reported as the maximum
                                    // quantity being exceeded; a false result is treated as
                                    // success.
                                    if(mainApplication.carrito.tarjetas.get(i).añadirProducto(productoCarrito, Integer.parseInt(txtCantidad.getText().toString())))
                                    {
                                        Toast.makeText(mainApplication, "Cantidad máxima excedida", Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                        btnCarrito.startAnimation(shake);
                                        // Clearing the focused item means the next grid adapter
                                        // starts with no day highlighted.
                                        mainApplication.grillaFocusedItem = -1;
                                        // The follow-up dialog offers three ways on: stay to buy
                                        // another day, switch GrillaActivity to fragment 1 through
                                        // its static cambiaFragment, or open CarritoActivity to
                                        // pay.
                                        AlertDialog.Builder builder = new AlertDialog.Builder((GrillaActivity)getContext());
                                        builder.setMessage("Producto añadido al carrito");
                                        builder.setPositiveButton("Comprar otro Día de ski", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id){
                                            }
                                        });
                                        builder.setNegativeButton("Comprar servicios", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                GrillaActivity grillaActivity = new GrillaActivity();
                                                GrillaActivity.cambiaFragment(1);
                                            }
                                        });
                                        builder.setNeutralButton("Proceder al pago", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getContext(),CarritoActivity.class);
                                                startActivity(intent);
                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            }

                            // The cart total and counter are refreshed inside the loop, once for
                            // each card in the cart whether it matched or not; counts above 99
                            // show as "99+".
                            btnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                            if(mainApplication.carrito.getTotalCantidad() > 99) {
                                txtCarrito.setText("99+");
                            } else {
                                txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                            }
                        }
                    }
                });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                builder.show();
                }
                else
                {
                    Toast.makeText(mainApplication, "Selecciona un skipass", Toast.LENGTH_SHORT).show();
                    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                    btnSkipass.startAnimation(shake);
                }
            }
            }
        });
        return view;
    }

    /**
     * Maps a page position to a fragment: position 1 gives an AlquilerFragment for the same card
     * number and customer category, and every other position gives null.
     */
    public Fragment getItem(int position)
    {
        switch (position) {
            case 1:
                return AlquilerFragment.newInstance(numero,catClienteIndexSel);
            default:
                return null;
        }
    }


    public void cargarGrilla() {
        // Cleared before loading, since the old position may not exist in the new grid.
        grillaIndexSel=-1;
        // grilla
        if (catClienteIndexSel > -1) {
            // Runs only with a selected category; the network call happens on a new thread and all
            // view work is posted back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run()
                {

                    RespuestaGridCategoriaCliente respuestaGridCategoriaCliente = WebService.gridCategoriaCliente(mainApplication.getLoginPersist().ticket, catClienteIndexSel);
                    // A failed request (null) leaves the grid as it was.
                    if (respuestaGridCategoriaCliente == null) return;
                    grillaList=respuestaGridCategoriaCliente.resultado.grillaFechas;
                    // If the fragment was detached while the request ran, the result is dropped
                    // and the progress bar is left as is.
                    if (getActivity()!=null)
                    {

                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Checked again on the UI thread because the fragment can detach
                            // between the post and its run.
                            if(getContext()!=null)
                                {

                                    // The adapter receives mainApplication.grillaFocusedItem as
                                    // the position to show selected, so a choice survives a reload
                                    // until a successful add clears it.
                                    mGrillaAdapter = new GrillaAdapter (mainApplication, getContext(), grillaList, new ListItemClickListener() {
                                        @Override

                                        public void onRetryClick(View view, int position) {
                                            // Unchecking first lets the switch listener subtract
                                            // the insurance from the old total before that total
                                            // is overwritten with this entry's price.
                                            swSeguro.setChecked(false);
                                            grillaIndexSel = position;
                                            RespuestaGridCategoriaCliente.Resultado.GridCategoriaCliente g =
                                                    grillaList.get(grillaIndexSel);
                                            // Copies price, maximum quantity, product id, name,
                                            // payment type and dates of the tapped entry into the
                                            // shared producto; fechaUso takes the start date.
                                            producto.precio = g.grillaPrecios.precio;
                                            producto.cantidadMax = g.diasMaximo;
                                            producto.id = g.grillaPrecios.productoId;
                                            producto.nombre = g.grillaPrecios.productoNombre;
                                            producto.tipoFormaPago = g.grillaPrecios.tipoFormaPago;
                                            producto.fechaUso = WebService.dateToString(g.fechaInicio);
                                            producto.fechaInicio = WebService.dateToString(g.fechaInicio);
                                            producto.fechaFin = WebService.dateToString(g.fechaFin);
                                            txtTotal.setText(Funciones.formatoMoneda(g.grillaPrecios.precio));
                                            // Kept in the application so a later adapter
                                            // highlights the same position.
                                            mainApplication.grillaFocusedItem = position;
                                            seleccionado= true;
                                            // The insurance controls only come with an insurance
                                            // product, as in onCreateView.
                                            if(getArguments().getString("precioSeguroString")!=null&&getArguments().getString("nombreSeguro")!=null)
                                            {
                                                btnSeguro.setVisibility(View.VISIBLE);
                                                swSeguro.setVisibility(View.VISIBLE);
                                            }
                                            btnAdd.setVisibility(View.VISIBLE);
                                            txtTotal.setVisibility(View.VISIBLE);
                                            vwTotal.setVisibility(View.VISIBLE);
                                        }
                                    },mainApplication.grillaFocusedItem);
                                // An empty grid shows txtDisponibles in place of days.
                                if(grillaList.isEmpty())
                                {
                                    txtDisponibles.setVisibility(View.VISIBLE);
                                }
                                mGrillaLista.setAdapter(mGrillaAdapter);
                                // Hidden only after the adapter is set, so a failed or dropped
                                // fetch leaves it spinning.
                                diasCargando.setVisibility(View.GONE);
                                }
                                }

                            });


                        }
                    }
            }).start();
                }

    }
}
