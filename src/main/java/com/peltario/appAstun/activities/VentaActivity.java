/*
 * Builds a sale from the cart kept in MainApplication, asks the web service for the payment
 * methods allowed for it, and shows them in a list. The user picks one and taps Continuar. That
 * posts the sale on a worker thread, and cargaIntent then opens the card-payment web page or pays
 * with a stored card. While that request runs, a tinted overlay with a spinner hides the controls,
 * and backPermitido blocks the back button. Every reply path clears the overlay again. The sale is
 * rebuilt and the methods fetched again on create and on each resume.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.FormasPagoAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.FormasPago;
import com.peltario.appAstun.webservice.model.Lineas;
import com.peltario.appAstun.webservice.model.ProductosVenta;
import com.peltario.appAstun.webservice.model.RespuestaFormasPago;
import com.peltario.appAstun.webservice.model.RespuestaNuevaVenta;
import com.peltario.appAstun.webservice.model.RespuestaPagoFinal;
import com.peltario.appAstun.webservice.model.RespuestaTarjetasOneClick;
import com.peltario.appAstun.webservice.model.Venta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class VentaActivity extends AppCompatActivity {

    ///////////////////////  Global  ///////////////////////

    private Toolbar mToolbar;
    private Pie mPie;

    private MainApplication mainApplication;
    /**
     * Replaced by each payment-methods reply; adapter positions index into it when the user picks
     * a method.
     */
    private List<FormasPago> formasPago = new ArrayList<>();
    /**
     * Selected adapter position; -1 means nothing is picked, so Continuar does nothing. It is
     * reset to -1 after a sale is accepted.
     */
    private int posicion = -1;
    /**
     * Id of the picked payment method; it is written into the sale and decides which branch
     * cargaIntent takes.
     */
    private int formaPagoId = -1;
    private boolean registroOneClick;

    private RespuestaTarjetasOneClick tarjetas;

    /**
     * False only while a sale request is in flight; onBackPressed ignores back and onResume skips
     * its overlay reset while it is false.
     */
    private boolean backPermitido = true;

    ///////////////////////  Layout  ///////////////////////

    private RecyclerView recyclerFormasPago;
    /**
     * Built during construction with the activity as context, before onCreate runs; onCreate
     * attaches it to the payment-methods list.
     */
    private RecyclerView.LayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    private ProgressBar pagoCargando;
    private View vwTint;
    private TextView txtFormasPago;
    private Button btnContinuar;

    ///////////////////////  URL de Pago  ///////////////////////

    private final String urlPago = System.getProperty("appastun.url.pago", "https://pagos.example/recargasApp/appPrevioPago.aspx");

    /**
     * Rebuilds the sale and refetches the payment methods on every resume. Each call starts a new
     * thread and replaces formasPago and the Continuar listener. The loading overlay is also reset
     * here, so returning from the payment screen shows the controls again; while a sale request
     * is still running they stay hidden until its reply restores them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Venta venta = cargaVenta();
        Gson gson = new Gson();
        cargaFormasPago(gson.toJson(venta), venta);
        if (!backPermitido) {
            return;
        }
        pagoCargando.setVisibility(View.GONE);
        vwTint.setVisibility(View.GONE);
        btnContinuar.setVisibility(View.VISIBLE);
        recyclerFormasPago.setVisibility(View.VISIBLE);
        txtFormasPago.setVisibility(View.VISIBLE);
        mToolbar.setBtnAtrasVisibility(View.VISIBLE);
        backPermitido = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mainApplication = (MainApplication) getApplication();
        super.onCreate(savedInstanceState);
        // When this returns true, onCreate stops before the layout is inflated and before any view
        // field is assigned.
        if (mainApplication.reloadIdNeeded(this)) { return; }

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_venta);



        ///////////////////////  Asignación de Variables  ///////////////////////

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        recyclerFormasPago = findViewById(R.id.recycler_formas_pago);
        recyclerFormasPago.setLayoutManager(layout);

        btnContinuar = findViewById(R.id.btn_continuar);
        vwTint = findViewById(R.id.vw_tint);
        pagoCargando = findViewById(R.id.grilla_cargando);
        txtFormasPago = findViewById(R.id.txt_metodos_de_pago);

        // Raises the tint and spinner above the list and button, so the overlay covers them when
        // shown.
        vwTint.bringToFront();
        pagoCargando.bringToFront();

        // The overlay starts hidden and is shown only by the Continuar handler.
        pagoCargando.setVisibility(View.GONE);
        vwTint.setVisibility(View.GONE);

        ///////////////////////  Cargo Venta y Formas de Pago  ///////////////////////

        Venta venta = cargaVenta();
        Gson gson = new Gson();
        cargaFormasPago(gson.toJson(venta), venta);
    }


    ///////////////////////  Carga Intent  ///////////////////////

    public void cargaIntent(final int id, final int ventaId) {

        // Tarjeta - TPV
        if (id == 9) {
            //Terminamos progress bar
            runOnUiThread(new Runnable() {
                // cargaIntent is called from the sale worker thread, so view changes go through
                // runOnUiThread while the rest of the method stays on that thread. Only ids 9, 13
                // and 14 have a branch; with any other id nothing here runs.
                public void run() {
                    pagoCargando.setVisibility(View.GONE);
                    vwTint.setVisibility(View.GONE);
                    btnContinuar.setVisibility(View.VISIBLE);
                    recyclerFormasPago.setVisibility(View.VISIBLE);
                    txtFormasPago.setVisibility(View.VISIBLE);
                    mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                    backPermitido = true;
                }
            });

            //Armo URL con venta id

            String stringVentaId = Integer.toString(ventaId);


            // The hash is computed from the same decimal string that goes into the v parameter.
            String hash = Funciones.getHashUrlPaso1(stringVentaId);



            // For ventaId 512 the result is urlPago followed by "?v=512&h=" and the hash of "512".
            String url = urlPago;
            url = url.concat("?v=");
            url = url.concat(stringVentaId);
            url = url.concat("&h=");
            url = url.concat(hash);

            Intent myIntent = new Intent(this,WebViewActivity.class);

            // WebViewActivity receives both the full URL and the bare sale id.
            myIntent.putExtra("url", url);
            myIntent.putExtra("ventaId", ventaId);
            startActivity(myIntent);
        }

        // Tarjeta - TPV
        if (id == 13) {

            //Terminamos progress bar
            runOnUiThread(new Runnable() {
                public void run() {
                    pagoCargando.setVisibility(View.GONE);
                    vwTint.setVisibility(View.GONE);
                    btnContinuar.setVisibility(View.VISIBLE);
                    recyclerFormasPago.setVisibility(View.VISIBLE);
                    txtFormasPago.setVisibility(View.VISIBLE);
                    mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                    backPermitido = true;
                }
            });

            //Armo URL con venta id

            String stringVentaId = Integer.toString(ventaId);


            // Same handling as id 9: the same URL is built and the same web view is opened.
            String hash = Funciones.getHashUrlPaso1(stringVentaId);



            String url = urlPago;
            url = url.concat("?v=");
            url = url.concat(stringVentaId);
            url = url.concat("&h=");
            url = url.concat(hash);

            Intent myIntent = new Intent(this,WebViewActivity.class);

            myIntent.putExtra("url", url);
            myIntent.putExtra("ventaId", ventaId);
            startActivity(myIntent);
        }

        // Tarjeta - OneClick
        else if (id == 14) {
            // A blocking web-service call made on the caller's thread, here the sale worker
            // thread. It pays sale ventaId using the login ticket and device id.
            final RespuestaPagoFinal respuesta = WebService.nuevaVentaPagoOneClick(mainApplication.getLoginPersist().ticket, mainApplication.getDeviceId_2(), ventaId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.wtf("prueba", "contacto: " + mainApplication.getContactoPersist().id);

                    pagoCargando.setVisibility(View.GONE);
                    vwTint.setVisibility(View.GONE);
                    btnContinuar.setVisibility(View.VISIBLE);
                    recyclerFormasPago.setVisibility(View.VISIBLE);
                    txtFormasPago.setVisibility(View.VISIBLE);
                    mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                    backPermitido = true;

                    if (respuesta != null) {
                        // An error code of "0" means success; any other code is shown to the user
                        // as the server's message.
                        if (respuesta.error.equals("0")) {
                            Toast.makeText(mainApplication, getString(R.string.pago_exitoso), Toast.LENGTH_SHORT).show();

                            Intent myIntent = new Intent(VentaActivity.this, ResultadoPagoActivity.class);

                            // The result screen gets the sale id, date and amount from the payment
                            // reply, with the amount passed as a string.
                            myIntent.putExtra("ventaId", respuesta.resultado.pago.ventaId);
                            myIntent.putExtra("fecha", respuesta.resultado.pago.fecha);
                            myIntent.putExtra("importe", respuesta.resultado.pago.importe.toString());

                            startActivity(myIntent);
                        } else if (!respuesta.error.equals("0")) {
                            Toast.makeText(mainApplication, respuesta.mensajeError, Toast.LENGTH_SHORT).show();

                            Log.wtf("prueba", "error: " + respuesta.error + ", " + respuesta.mensajeError);
                        }
                    }
                    else {
                        // No reply at all gets only the generic error; the overlay has already
                        // been cleared above.
                        Toast.makeText(mainApplication, R.string.error_generico, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    ///////////////////////  Carga Venta  ///////////////////////

    public Venta cargaVenta() {
        BigDecimal total = new BigDecimal(0);
        // Turns the cart into a Venta for the current contact. Each cart card with at least one
        // product becomes one Lineas, and each of its products, except id 19, becomes one
        // ProductosVenta.
        Venta venta = new Venta();
        venta.contactoId = mainApplication.getContactoPersist().id;
        venta.lineas = new ArrayList<Lineas>();
        for (int i=0; i < mainApplication.carrito.tarjetas.size(); i++) {
            //Si tiene productos asociados
            if (!mainApplication.carrito.tarjetas.get(i).productos.isEmpty()) {
                // Example: with two cards where the first has no products, the sale gets exactly
                // one line, built from the second card.
                Lineas lineas = new Lineas();

                //Seteo el tipo
                if (!mainApplication.carrito.tarjetas.get(i).servicios) {
                    // Non-service cards are type 1 and carry a forfait number; service cards are
                    // type 2 and carry a restaurant and booking date instead.
                    lineas.tipo = 1;
                    lineas.nuevo = mainApplication.carrito.tarjetas.get(i).nuevo;
                    if (lineas.nuevo) {
                        // A new card has no number yet, so an empty string is sent.
                        lineas.numeroForfait = "";
                    } else {
                        lineas.numeroForfait = mainApplication.carrito.tarjetas.get(i).numero;
                    }
                } else if (mainApplication.carrito.tarjetas.get(i).servicios) {
                    lineas.tipo = 2;
                    lineas.RestauranteId = mainApplication.carrito.tarjetas.get(i).RestauranteId;
                    lineas.FechaReserva = mainApplication.carrito.tarjetas.get(i).FechaReserva;
                }

                lineas.productos = new ArrayList<ProductosVenta>();
                for (int j=0; j<mainApplication.carrito.tarjetas.get(i).productos.size(); j++) {
                    //Se omite el producto con id 19
                    if (mainApplication.carrito.tarjetas.get(i).productos.get(j).id != 19) {
                        ProductosVenta productoVenta = new ProductosVenta();
                        productoVenta.productoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId;
                        productoVenta.productoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).id;
                        productoVenta.cantidad = mainApplication.carrito.tarjetas.get(i).productos.get(j).cantidad;
                        productoVenta.importe = mainApplication.carrito.tarjetas.get(i).productos.get(j).precio;

                        if (productoVenta.productoId != 3 && productoVenta.productoId != 0) {
                            productoVenta.fechaUso = mainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso;
                        } //La fecha de uso sólo se envía para productos distintos de 3 y 0

                        productoVenta.seguro = mainApplication.carrito.tarjetas.get(i).productos.get(j).seguro;

                        // A promo code is sent only for promotion products (type 3).
                        if (mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 3) {
                            productoVenta.promoCodigo = mainApplication.carrito.tarjetas.get(i).productos.get(j).promoCodigo;
                        }

                        lineas.productos.add(productoVenta);
                        total = total.add(productoVenta.importe);
                    }
                }
                // The line is added even when every product on the card had id 19, which leaves it
                // with an empty product list.
                venta.lineas.add(lineas);
            }
        }
        // The sale total is the cart's own total price, not a sum built in this loop.
        venta.total = mainApplication.carrito.getTotalPrecio();
        return venta;
    }

    ///////////////////////  Carga Formas de Pago  ///////////////////////

    public void cargaFormasPago(final String Json, final Venta venta) {
        // The fetch runs on a new thread. The reply is applied on the UI thread, where it installs
        // a fresh adapter and a fresh Continuar listener that hold this call's venta. The Json
        // sent here was serialized before any payment method was chosen.
        Thread getFormasPagoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final RespuestaFormasPago respuestaFormasPago = WebService.nuevaVentaFormasPago(mainApplication.getLoginPersist().ticket, Json);
                // On a null reply the previous adapter and Continuar listener stay in place, if
                // there were any.
                if (respuestaFormasPago == null) {
                    // No reply at all: the generic error, and no payment methods to pick.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VentaActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Written on the worker thread and read later on the UI thread by the selection
                // and Continuar callbacks.
                formasPago = respuestaFormasPago.resultado.formasPago;
                registroOneClick = respuestaFormasPago.resultado.registroOneClick;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (respuestaFormasPago.resultado.registroOneClick) {

                        }
                        recyclerFormasPago.setAdapter(new FormasPagoAdapter(mainApplication, VentaActivity.this, (ArrayList<FormasPago>) formasPago, venta, new ListItemClickListener() {
                            @Override
                            public void onRetryClick(View v, int position) {
                                posicion = position;
                                // A pick only records the position and its method id; nothing is
                                // sent until Continuar is tapped.
                                formaPagoId = formasPago.get(position).formaPagoId;
                            }
                        }));

                        btnContinuar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Taps are ignored until a method has been picked.
                                if (posicion != -1) {
                                    // Muestro el progressbar
                                    venta.formaPagoId = formaPagoId;
                                    // The sale is serialized again so the request carries the
                                    // chosen formaPagoId.
                                    final Gson gson = new Gson();
                                    final String ventaJson = gson.toJson(venta);

                                    pagoCargando.setVisibility(View.VISIBLE);
                                    vwTint.setVisibility(View.VISIBLE);
                                    btnContinuar.setVisibility(View.GONE);
                                    recyclerFormasPago.setVisibility(View.GONE);
                                    txtFormasPago.setVisibility(View.GONE);
                                    mToolbar.setBtnAtrasVisibility(View.INVISIBLE);
                                    // Back is blocked until one of the reply paths sets this back
                                    // to true.
                                    backPermitido = false;

                                    Thread getPagoFinalThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The blocking sale request runs here, off the UI
                                            // thread.
                                            final RespuestaNuevaVenta respuestaNuevaVenta = WebService.nuevaVenta(mainApplication.getLoginPersist().ticket, ventaJson);
                                            if (respuestaNuevaVenta != null) {
                                                Log.wtf("prueba", "error " + respuestaNuevaVenta.error + ", " + respuestaNuevaVenta.mensajeError);
                                                if (respuestaNuevaVenta.error.equals("0")) {
                                                    // On success cargaIntent runs on this worker thread,
                                                    // which lets the one-click branch make its own
                                                    // blocking call there.
                                                    cargaIntent(formaPagoId, respuestaNuevaVenta.resultado.ventaId);
                                                    // Clearing the pick means Continuar does nothing
                                                    // until a method is chosen again.
                                                    posicion = -1;
                                                } else {


                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // A rejected sale shows the server's message and
                                                            // restores the controls so the user can retry.
                                                            Toast.makeText(VentaActivity.this, respuestaNuevaVenta.mensajeError, Toast.LENGTH_SHORT).show();
                                                            pagoCargando.setVisibility(View.GONE);
                                                            vwTint.setVisibility(View.GONE);
                                                            btnContinuar.setVisibility(View.VISIBLE);
                                                            recyclerFormasPago.setVisibility(View.VISIBLE);
                                                            txtFormasPago.setVisibility(View.VISIBLE);
                                                            mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                                                            backPermitido = true;
                                                        }
                                                    });
                                                }
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A missing reply gets the generic error and the
                                                        // same restore of the controls.
                                                        Toast.makeText(VentaActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
                                                        pagoCargando.setVisibility(View.GONE);
                                                        vwTint.setVisibility(View.GONE);
                                                        btnContinuar.setVisibility(View.VISIBLE);
                                                        recyclerFormasPago.setVisibility(View.VISIBLE);
                                                        txtFormasPago.setVisibility(View.VISIBLE);
                                                        mToolbar.setBtnAtrasVisibility(View.VISIBLE);
                                                        backPermitido = true;
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // Each tap while a method is picked starts its own sale
                                    // thread.
                                    getPagoFinalThread.start();
                                }
                            }
                        });


                    }
                });
            }
        });
        getFormasPagoThread.start();
    }

    ///////////////////////  Back If Back Permitido Is True  ///////////////////////

    @Override
    public void onBackPressed() {
        // While a sale request is running, back presses are dropped.
        if (backPermitido) {
            super.onBackPressed();

        }
    }
}
