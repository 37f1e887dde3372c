/*
 * Lists forfait products for the customer category passed in the arguments and, on a tap, adds a
 * product to a card in the application-wide cart. newInstance packs the arguments. onCreateView
 * reads them, shows a spinner, requests the product list twice from WebService on a background
 * thread (last argument 0, then -1) and hands the first result to a DiasForfaitAdapter. A tap on a
 * row fetches insurance data on another thread. Back on the UI thread, it collects the matching
 * entries from the second list and opens a yes/no insurance dialog that writes into
 * mainApplication.carrito, followed by a dialog offering another forfait, other services or
 * payment. Each background step checks getActivity() before posting view changes through
 * runOnUiThread, and the flow reads GrillaActivity's static tarjetaSeleccionada and
 * mBtnSelTarjeta.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.adapters.DiasForfaitAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.RespuestaProductos;
import com.peltario.appAstun.webservice.model.RespuestaProductosForfait;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds views looked up in onCreateView that the worker threads later update through
 * runOnUiThread. btnCarrito, btnSkipass and txtCarrito come from the host activity's layout, not
 * from this fragment's.
 */
public class CompraForfaitFragment extends Fragment{

    private Activity activity;
    /**
     * Supplies the login ticket for every request and the shared cart the insurance handlers
     * modify. It is set in onCreate and again in onResume, and read from the worker threads.
     */
    private MainApplication mainApplication;
    private LayoutInflater inflater;
    private RecyclerView recyclerDiasForfait;
    /**
     * Vertical, non-reversed layout manager made in the constructor; it is attached to the list
     * only once the adapter is ready.
     */
    private RecyclerView.LayoutManager layout;
    private Pie mPie;
    private Toolbar mToolbar;
    /**
     * Customer category index read from the arguments and passed to both product requests.
     */
    private int catClienteIndexSel;
    private Button btnCarrito;
    private Button btnSkipass;
    private TextView txtCarrito;
    /**
     * Card number from the arguments; the yes and no handlers only add to cart cards whose numero
     * equals this value. "-1" holds only until onCreateView reads the arguments.
     */
    private String numero = "-1";
    /**
     * Spinner shown while the product requests run; it is hidden by each of the three outcomes
     * posted to the UI thread.
     */
    private ProgressBar cargando;
    /**
     * Text hidden at start and revealed instead of the list when a request fails or a product list
     * is null.
     */
    private TextView txtDisponibles;

    /**
     * All values reach the fragment through the arguments Bundle rather than constructor
     * parameters, so instances with data are built through newInstance.
     */
    public CompraForfaitFragment() {
        // Required empty public constructor
        layout = new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false);
    }

    /**
     * Packs the values into the arguments Bundle. clienteCargado, catClienteIndexSel and numero
     * are always stored. The insurance keys are written only when resultadoForfaitSkiPlusSeguro is
     * non-null and has at least one product, and all of them are then taken from its first
     * product.
     */
    public static CompraForfaitFragment newInstance(boolean clienteCargado,  int catClienteIndexSel, RespuestaProductos.Resultado resultadoForfaitSkiPlusSeguro, String numero){
        CompraForfaitFragment fragmentForfait = new CompraForfaitFragment();
        Bundle args = new Bundle();
        args.putBoolean("clienteCargado", clienteCargado);
        args.putInt("catClienteIndexSel", catClienteIndexSel);
        args.putString("numero",numero);
        if(resultadoForfaitSkiPlusSeguro != null) {
            if(resultadoForfaitSkiPlusSeguro.productos.size() != 0){
                args.putString("nombreSeguro", resultadoForfaitSkiPlusSeguro.productos.get(0).nombre);
                args.putBoolean("datadoSeguro", resultadoForfaitSkiPlusSeguro.productos.get(0).datado);
                args.putInt("idSeguro", resultadoForfaitSkiPlusSeguro.productos.get(0).id);
                args.putInt("candtidadMaxSeguro", resultadoForfaitSkiPlusSeguro.productos.get(0).cantidadMax);
                // Every "€" and "." is removed from the price text before parsing, so "12.50€"
                // becomes "1250". Any other non-digit character left over makes Integer.parseInt
                // throw NumberFormatException.
                String precioSinSimbolos = resultadoForfaitSkiPlusSeguro.productos.get(0).precio.toString().replace("€", "").replace(".", "");
                args.putInt("precioSeguroInt", Integer.parseInt(precioSinSimbolos));
                // The formatted string is built from the same dot-free integer wrapped in a
                // BigDecimal, so it starts from 1250 in the example above, not from 12.50.
                args.putString("precioSeguroString", Funciones.formatoMoneda(new BigDecimal(Integer.parseInt(precioSinSimbolos))));
            }
        }
        fragmentForfait.setArguments(args);
        return fragmentForfait;
    }

    /**
     * Caches the application object before onCreateView starts the worker thread that dereferences
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    /**
     * Reassigns the same application object on each resume; the value depends only on the host
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    /**
     * Builds the view, reads the arguments, then starts one worker thread for the product requests
     * and returns at once; the list is filled later by that thread's UI post. getArguments() is
     * dereferenced directly, so the fragment must be created with arguments, as newInstance does.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View compraForfaitFragmentView = inflater.inflate(R.layout.fragment_compra_forfait, container, false);
        recyclerDiasForfait = (RecyclerView) compraForfaitFragmentView.findViewById(R.id.recycler_dias_forfait);
        numero = getArguments().getString("numero");
        catClienteIndexSel = getArguments().getInt("catClienteIndexSel");
        // These three views are looked up in the host activity, so its layout must contain
        // btn_grilla_carrito, btn_grilla_tarjeta and txt_carrito. The insurance handlers write the
        // cart total and count into them.
        btnCarrito = getActivity().findViewById(R.id.btn_grilla_carrito);
        btnSkipass = getActivity().findViewById(R.id.btn_grilla_tarjeta);
        txtCarrito = getActivity().findViewById(R.id.txt_carrito);
        txtDisponibles = compraForfaitFragmentView.findViewById(R.id.txt_disponibles);
        cargando = compraForfaitFragmentView.findViewById(R.id.cargando);
        // Start state: list and empty-text hidden, spinner showing, until the worker posts a
        // result.
        txtDisponibles.setVisibility(View.GONE);

        recyclerDiasForfait.setVisibility(View.GONE);
        cargando.setVisibility(View.VISIBLE);

        Thread productosForfaitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both requests run one after the other on this worker thread, with the same
                // ticket and category; only the last argument differs (0 here, -1 below). The
                // first response fills the visible list. The second is only searched later for the
                // products the insurance dialog adds.
                final RespuestaProductosForfait respuestaProductosForfait = WebService.getProductosForfait(mainApplication.getLoginPersist().ticket, catClienteIndexSel, null, 0);
                final RespuestaProductosForfait respuestaProductosForfaitCompleta = WebService.getProductosForfait(mainApplication.getLoginPersist().ticket, catClienteIndexSel, null, -1);
                // A null from either request leads to the final branch, which also shows the
                // generic error toast. Non-null responses with a null product list only reveal
                // txtDisponibles.
                if(respuestaProductosForfait != null && respuestaProductosForfaitCompleta != null) {
                    if (respuestaProductosForfait.resultado.productos != null && respuestaProductosForfaitCompleta.resultado.productos != null) {
                        // If the fragment is detached by the time both requests return, no UI
                        // update is posted.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerDiasForfait.setVisibility(View.VISIBLE);
                                    cargando.setVisibility(View.GONE);
                                    // Without a context, the list is made visible but no adapter
                                    // is attached to it.
                                    if (getContext() != null) {
                                        // The adapter shows only the first response's products.
                                        // The position passed to onRetryClick indexes that same
                                        // list, both for the insurance request and for the idAux
                                        // match.
                                        DiasForfaitAdapter diasForfaitAdapter = new DiasForfaitAdapter(mainApplication, getContext(), respuestaProductosForfait.resultado.productos, new ListItemClickListener() {

                                            //Peticion del seguro
                                            @Override
                                            public void onRetryClick(View v, int position) {
                                                // Each tap starts its own thread for the insurance
                                                // request, and each one builds its own set of
                                                // dialogs when it returns.
                                                Thread seguroThread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Insurance is requested with the tapped product's
                                                        // duracionId. A null result still proceeds to the
                                                        // dialogs; only the yes button depends on it.
                                                        final RespuestaProductosForfait respuestaProductosForfaitSkiPlusSeguro = WebService.getSeguro(mainApplication.getLoginPersist().ticket, respuestaProductosForfait.resultado.productos.get(position).duracionId);

                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Collects a field-by-field copy of each product in
                                                                    // the complete list whose idAux equals the tapped
                                                                    // product's, keeping the complete list's order. The
                                                                    // no handler takes element 0 and the yes handler
                                                                    // element 1. So no needs at least one match and yes
                                                                    // at least two, as List.get throws
                                                                    // IndexOutOfBoundsException otherwise.
                                                                    final List<Producto> listaSeguro = new ArrayList<>();
                                                                    for (int i = 0; i < respuestaProductosForfaitCompleta.resultado.productos.size(); i++) {
                                                                        // For example, if the tapped product has idAux 7 and
                                                                        // the complete list holds idAux 7, 9, 7, listaSeguro
                                                                        // gets the first and third products: no adds the
                                                                        // first, yes adds the third.
                                                                        if (respuestaProductosForfaitCompleta.resultado.productos.get(i).idAux == respuestaProductosForfait.resultado.productos.get(position).idAux) {
                                                                            Producto producto = new Producto();
                                                                            producto.id = respuestaProductosForfaitCompleta.resultado.productos.get(i).id;
                                                                            producto.idAux = respuestaProductosForfaitCompleta.resultado.productos.get(i).idAux;
                                                                            producto.nombre = respuestaProductosForfaitCompleta.resultado.productos.get(i).nombre;
                                                                            producto.productoTipoId = respuestaProductosForfaitCompleta.resultado.productos.get(i).productoTipoId;
                                                                            producto.productoCategoriaClienteId = respuestaProductosForfaitCompleta.resultado.productos.get(i).productoCategoriaClienteId;
                                                                            producto.imagenId = respuestaProductosForfaitCompleta.resultado.productos.get(i).imagenId;
                                                                            producto.duracionId = respuestaProductosForfaitCompleta.resultado.productos.get(i).duracionId;
                                                                            producto.precio = respuestaProductosForfaitCompleta.resultado.productos.get(i).precio;
                                                                            producto.precioRac = respuestaProductosForfaitCompleta.resultado.productos.get(i).precioRac;
                                                                            producto.datado = respuestaProductosForfaitCompleta.resultado.productos.get(i).datado;
                                                                            producto.ahorro = respuestaProductosForfaitCompleta.resultado.productos.get(i).ahorro;
                                                                            producto.descripcion = respuestaProductosForfaitCompleta.resultado.productos.get(i).descripcion;
                                                                            producto.cantidadMax = respuestaProductosForfaitCompleta.resultado.productos.get(i).cantidadMax;
                                                                            producto.tipoFormaPago = respuestaProductosForfaitCompleta.resultado.productos.get(i).tipoFormaPago;
                                                                            producto.seguro = respuestaProductosForfaitCompleta.resultado.productos.get(i).seguro;
                                                                            listaSeguro.add(producto);
                                                                        }
                                                                    }


                                                                    // AÑADIR SEGURO SKIPASS
                                                                    if (GrillaActivity.tarjetaSeleccionada) {

                                                                        //alert otros servicios
                                                                        final AlertDialog alertOtrosServicios = new AlertDialog.Builder(getContext())
                                                                                .create();
                                                                        // Reached only when
                                                                        // GrillaActivity.tarjetaSeleccionada is true. Three
                                                                        // dialogs are built on every tap and chained: the
                                                                        // insurance dialog is shown first, yes or no then
                                                                        // opens alertCompra, and alertCompra's
                                                                        // other-services button opens this services dialog.
                                                                        View alertOtrosServiciosLayout = getActivity().getLayoutInflater().inflate(R.layout.alert_otros_servicios, null);
                                                                        alertOtrosServicios.setView(alertOtrosServiciosLayout);
                                                                        Button btnAlquiler = (Button) alertOtrosServiciosLayout.findViewById(R.id.btn_alquiler);
                                                                        Button btnTaquillas = (Button) alertOtrosServiciosLayout.findViewById(R.id.btn_taquillas);
                                                                        Button btnParking = (Button) alertOtrosServiciosLayout.findViewById(R.id.btn_parking);

                                                                        btnAlquiler.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Each service button switches GrillaActivity to its
                                                                                // own fragment index (2, 4 or 5) and then closes
                                                                                // this dialog.
                                                                                GrillaActivity.cambiaFragment(2);
                                                                                alertOtrosServicios.dismiss();
                                                                            }
                                                                        });

                                                                        btnTaquillas.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                GrillaActivity.cambiaFragment(4);
                                                                                alertOtrosServicios.dismiss();
                                                                            }
                                                                        });

                                                                        btnParking.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                GrillaActivity.cambiaFragment(5);
                                                                                alertOtrosServicios.dismiss();
                                                                            }
                                                                        });

                                                                        //alert compra pagar o añadir
                                                                        final AlertDialog alertCompra = new AlertDialog.Builder(getContext())
                                                                                .create();
                                                                        // Created here but only shown from the yes and no
                                                                        // handlers, after the cart has been scanned.
                                                                        View alertCompraLayout = getActivity().getLayoutInflater().inflate(R.layout.alert_compra, null);
                                                                        alertCompra.setView(alertCompraLayout);
                                                                        Button btnOtroForfait = (Button) alertCompraLayout.findViewById(R.id.btn_otro_forfait);
                                                                        Button btnOtrosServicios = (Button) alertCompraLayout.findViewById(R.id.btn_otros_servicios);
                                                                        Button btnPago = (Button) alertCompraLayout.findViewById(R.id.btn_pago);


                                                                        btnOtroForfait.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Opens card selection with the "sin" extra set to
                                                                                // true; GrillaActivity applies the card picked.
                                                                                Intent intent = new Intent(getContext(), SkipassSeleccionaActivity.class);
                                                                                intent.putExtra("sin", true);
                                                                                // Started through the host activity, so the result
                                                                                // goes to the activity's onActivityResult under
                                                                                // SKIPASS_ACTIVITY_REQUEST rather than to this
                                                                                // fragment.
                                                                                getActivity().startActivityForResult(intent, GrillaActivity.SKIPASS_ACTIVITY_REQUEST);
                                                                                alertCompra.dismiss();
                                                                            }
                                                                        });

                                                                        btnOtrosServicios.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Swaps this dialog for the services dialog built
                                                                                // above; the cart is not touched.
                                                                                alertOtrosServicios.show();
                                                                                alertCompra.dismiss();
                                                                            }
                                                                        });

                                                                        btnPago.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Opens the cart screen from the fragment; no result
                                                                                // is awaited.
                                                                                Intent intent = new Intent(getContext(), CarritoActivity.class);
                                                                                startActivity(intent);
                                                                                alertCompra.dismiss();
                                                                            }
                                                                        });


                                                                        // alert con seguro si/no
                                                                        final AlertDialog alert = new AlertDialog.Builder(getContext())
                                                                                .create();
                                                                        // Insurance dialog with yes, no and cancel; it is
                                                                        // the only one of the three shown directly, at the
                                                                        // end of this branch.
                                                                        View alertLayout = getActivity().getLayoutInflater().inflate(R.layout.alert_seguro, null);
                                                                        alert.setView(alertLayout);
                                                                        Button btnSi = (Button) alertLayout.findViewById(R.id.btn_si);
                                                                        // Appends the insurance price and a closing "€)" to
                                                                        // the resource text. Without a price (failed request
                                                                        // or no insurance product) only "no" is offered.
                                                                        if (respuestaProductosForfaitSkiPlusSeguro != null && !respuestaProductosForfaitSkiPlusSeguro.resultado.productos.isEmpty()) {
                                                                            btnSi.setText(getString(R.string.seguro_si) + respuestaProductosForfaitSkiPlusSeguro.resultado.productos.get(0).precio.toString() + "€)");
                                                                        } else {
                                                                            btnSi.setVisibility(View.GONE);
                                                                        }
                                                                        Button btnNo = (Button) alertLayout.findViewById(R.id.btn_no);
                                                                        btnNo.setText(R.string.seguro_no);
                                                                        Button btnCancelar = (Button) alertLayout.findViewById(R.id.btn_cancelar);

                                                                        // BOTON SI SEGURO
                                                                        btnSi.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Scans every card in the shared cart. The product
                                                                                // goes to each card whose numero equals this
                                                                                // fragment's numero and whose alias equals the text
                                                                                // currently on GrillaActivity.mBtnSelTarjeta.
                                                                                for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                                                                                    if (mainApplication.carrito.tarjetas.get(i).numero.equals(numero)) {
                                                                                        if (mainApplication.carrito.tarjetas.get(i).alias.equals(GrillaActivity.mBtnSelTarjeta.getText())) {

                                                                                            Producto seguroSkiplus = listaSeguro.get(1);

                                                                                            // A true return from añadirProducto is handled as
                                                                                            // the quantity limit being exceeded: only a centered
                                                                                            // toast is shown. A false return shakes the cart
                                                                                            // button and resets
                                                                                            // mainApplication.grillaFocusedItem to -1.
                                                                                            if (mainApplication.carrito.tarjetas.get(i).añadirProducto(seguroSkiplus, 1)){
                                                                                                Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                                                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                toast.show();
                                                                                            } else {
                                                                                                Animation btnAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                                                                                btnCarrito.startAnimation(btnAnimation);
                                                                                                mainApplication.grillaFocusedItem = -1;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    // This refresh sits inside the loop, so it runs once
                                                                                    // per card scanned; with an empty cart the labels
                                                                                    // are left unchanged.
                                                                                    btnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                                                                                    // The count label is capped: a total of 100 shows
                                                                                    // "99+", while 99 shows "99".
                                                                                    if (mainApplication.carrito.getTotalCantidad() > 99) {
                                                                                        txtCarrito.setText("99+");
                                                                                    } else {
                                                                                        txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                                                                                    }
                                                                                }

                                                                                // The purchase dialog opens even when no card
                                                                                // matched or the add was refused.
                                                                                alertCompra.show();
                                                                                alert.dismiss();
                                                                            }
                                                                        });

                                                                        // BOTON NO AL SEGURO
                                                                        btnNo.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Same card matching as the yes handler, but adds
                                                                                // the first matched product (index 0).
                                                                                for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {
                                                                                    if (mainApplication.carrito.tarjetas.get(i).numero.equals(numero)) {
                                                                                        if (mainApplication.carrito.tarjetas.get(i).alias.equals(GrillaActivity.mBtnSelTarjeta.getText())) {
                                                                                            Producto seguroSkipass = listaSeguro.get(0);

                                                                                            // Same return handling as the yes handler: true
                                                                                            // gives the limit toast, false gives the shake and
                                                                                            // the focus reset.
                                                                                            if (mainApplication.carrito.tarjetas.get(i).añadirProducto(seguroSkipass, 1)){
                                                                                                Toast toast = Toast.makeText(mainApplication, R.string.cantidad_excedida, Toast.LENGTH_SHORT);
                                                                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                                                                toast.show();
                                                                                            } else {
                                                                                                Animation btnAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                                                                                btnCarrito.startAnimation(btnAnimation);
                                                                                                mainApplication.grillaFocusedItem = -1;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    btnCarrito.setText(Funciones.formatoMoneda(mainApplication.carrito.getTotalPrecio()));
                                                                                    if (mainApplication.carrito.getTotalCantidad() > 99) {
                                                                                        txtCarrito.setText("99+");
                                                                                    } else {
                                                                                        txtCarrito.setText(Integer.toString(mainApplication.carrito.getTotalCantidad()));
                                                                                    }
                                                                                }

                                                                                alertCompra.show();
                                                                                alert.dismiss();
                                                                            }
                                                                        });

                                                                        btnCancelar.setOnClickListener(new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View v) {
                                                                                // Cancel only closes the insurance dialog; the cart
                                                                                // is unchanged and the purchase dialog is not shown.
                                                                                alert.dismiss();
                                                                            }
                                                                        });

                                                                        alert.show();

                                                                    }else{
                                                                        // No card selected: instead of the insurance flow, a
                                                                        // dialog asks the user to pick one, and the card
                                                                        // button is shaken.
                                                                        AlertDialog.Builder alertDiag = new AlertDialog.Builder(getContext());
                                                                        alertDiag.setTitle(R.string.forfait_selecciona);
                                                                        alertDiag.setMessage(R.string.forfait_selecciona_texto);
                                                                        alertDiag.setPositiveButton(R.string.seleccionar, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                // Selecting simulates a tap on GrillaActivity's card
                                                                                // button, so whatever that button opens handles the
                                                                                // choice.
                                                                                GrillaActivity.mBtnSelTarjeta.performClick();
                                                                            }
                                                                        });
                                                                        // Cancel has an empty handler; the dialog still
                                                                        // closes, because AlertDialog buttons dismiss it by
                                                                        // default.
                                                                        alertDiag.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {

                                                                            }
                                                                        });
                                                                        alertDiag.show();
                                                                        Animation btnAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
                                                                        btnSkipass.startAnimation(btnAnimation);
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                seguroThread.start();
                                            }
                                        });

                                        // Layout manager and adapter are attached only on this
                                        // success path; until then the list stays hidden behind
                                        // the spinner.
                                        recyclerDiasForfait.setLayoutManager(layout);
                                        recyclerDiasForfait.setAdapter(diasForfaitAdapter);
                                    }
                                }
                            });
                        }
                    }else if (getActivity() != null) {
                        // Views may only be touched on the UI thread
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both responses arrived but at least one product list is null:
                                // the empty-text replaces the spinner, with no toast.
                                txtDisponibles.setVisibility(View.VISIBLE);
                                cargando.setVisibility(View.GONE);
                            }
                        });
                    }
                }
                else if (getActivity() != null) {
                    // Reached when either request returned null, while the fragment is still
                    // attached. The spinner is hidden and the generic error toast is shown.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cargando.setVisibility(View.GONE);
                            txtDisponibles.setVisibility(View.VISIBLE);
                            Toast toast = Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    });
                }
            }
        });
        // The thread is neither joined nor kept, so the view is returned while the requests are
        // still running.
        productosForfaitThread.start();
        return compraForfaitFragmentView;
    }

}
