/*
 * Payment-method screen for the shopping cart. cargaVenta turns the cart kept in MainApplication
 * into a Venta, cargaFormasPago sends it as JSON to WebService.nuevaVentaFormasPago, and the
 * returned payment methods are shown in a RecyclerView through FormaPagoAdapter. The terms
 * checkbox state is not part of the request. It is handed to the adapter, and each change of the
 * box reloads the list so the adapter receives the new state. A separate button opens the legal
 * conditions page in the browser.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.FormaPagoAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Lineas;
import com.peltario.appAstun.webservice.model.ProductosVenta;
import com.peltario.appAstun.webservice.model.RespuestaFormasPago;
import com.peltario.appAstun.webservice.model.Venta;

import java.math.BigDecimal;
import java.util.ArrayList;

public class FormasPagoActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Pie mPie;

    /**
     * Static, so it points at the checkbox of the most recently created instance and can be read
     * from outside this activity. cargaFormasPago compares its state with the state a response was
     * requested for.
     */
    public static CheckBox cbCondiciones;
    private Button btnCondiciones;
    private RecyclerView recyclerView;
    private MainApplication mainApplication;
    /**
     * One manager created with the activity and reused each time a new adapter is installed.
     */
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_formas_pago);

        mainApplication = (MainApplication) getApplication();
        // If reloadIdNeeded returns true, onCreate stops before any view lookup or request.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_formas_pago);
        btnCondiciones = (Button) findViewById(R.id.btn_condiciones);
        cbCondiciones = (CheckBox) findViewById(R.id.cb_condiciones);

        // The first request is made with condiciones false.
        cargaFormasPago(false);

        cbCondiciones.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Every toggle sends a fresh request; a response that arrives for an older state
                // is dropped in cargaFormasPago.
                cargaFormasPago(isChecked);
            }
        });

        btnCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // Opens the legal conditions through ACTION_VIEW in whatever app handles the link;
                // the checkbox is not changed.
                browserIntent.setData(Uri.parse("https://www.resort.example/es/estatica/19/191/condiciones-legales"));
                startActivity(browserIntent);
            }
        });

    }


    /**
     * The sale is built and serialized on the calling thread, and only the request runs on the
     * worker thread. The list is replaced only when error is "0" and the checkbox still holds the
     * state the request was made for. Any other answer leaves the previous list in place. A stored
     * login ticket is read on the worker thread.
     */
    public void cargaFormasPago(final boolean condiciones) {

        // venta is final because the same object is passed to FormaPagoAdapter together with the
        // response.
        final Venta venta = cargaVenta();

        Gson gson = new Gson();
        final String json = gson.toJson(venta);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final RespuestaFormasPago formasPago = WebService.nuevaVentaFormasPago(mainApplication.getLoginPersist().ticket, json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: the user checks the box (request A, true) and then unchecks it
                        // (request B, false). If A answers last, true differs from isChecked()
                        // false, so A is ignored and B's list stays.
                        if (formasPago != null && formasPago.error.equals("0") && condiciones == cbCondiciones.isChecked()) {
                            FormaPagoAdapter adapter = new FormaPagoAdapter(mainApplication, FormasPagoActivity.this, formasPago.resultado.formasPago, venta, condiciones);

                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Builds the sale from mainApplication.carrito: one Lineas per card that has at least one
     * product, in cart order, each with a ProductosVenta per product. Cards with no products are
     * left out, so an empty cart gives a Venta with an empty lineas list. A persisted contact is
     * required for contactoId.
     */
    public Venta cargaVenta() {
        BigDecimal  totalLineas = new BigDecimal (0);

        Venta venta = new Venta();

        venta.contactoId = mainApplication.getContactoPersist().id;
        venta.lineas = new ArrayList<>();

        for (int i = 0; i < mainApplication.carrito.tarjetas.size(); i++) {

            if(!mainApplication.carrito.tarjetas.get(i).productos.isEmpty()) {

                Lineas lineas = new Lineas();

                // Type 1 lines carry a forfait number: a new card sends an empty numeroForfait and
                // an existing one sends its number. Type 2 lines carry RestauranteId and
                // FechaReserva instead.
                if (!mainApplication.carrito.tarjetas.get(i).servicios) {
                    lineas.tipo = 1; //Tarjetas
                    lineas.nuevo = mainApplication.carrito.tarjetas.get(i).nuevo;
                    if (lineas.nuevo) {
                        lineas.numeroForfait = "";
                    } else {
                        lineas.numeroForfait = mainApplication.carrito.tarjetas.get(i).numero;
                    }
                } else if (mainApplication.carrito.tarjetas.get(i).servicios) {
                    lineas.tipo = 2; //Servicios
                    lineas.RestauranteId = mainApplication.carrito.tarjetas.get(i).RestauranteId;
                    lineas.FechaReserva = mainApplication.carrito.tarjetas.get(i).FechaReserva;
                }

                lineas.productos = new ArrayList<>();

                for (int j = 0; j < mainApplication.carrito.tarjetas.get(i).productos.size(); j++) {

                    // The key card (id 19) gets no ProductosVenta. A card whose only products have
                    // that id is still added with an empty product list.
                    if (mainApplication.carrito.tarjetas.get(i).productos.get(j).id != 19) {

                        ProductosVenta productosVenta = new ProductosVenta();

                        productosVenta.productoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId;
                        productosVenta.productoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).id;
                        productosVenta.cantidad = mainApplication.carrito.tarjetas.get(i).productos.get(j).cantidad;
                        productosVenta.importe = mainApplication.carrito.tarjetas.get(i).productos.get(j).precio;

                        // Extra fields follow productoTipoId. Type 34 adds matricula, telefono and
                        // idCupoFranjaHoraria. Type 10 adds only idCupoFranjaHoraria. Types 35 and
                        // 36 add telefono, idCupoFranjaHoraria, personas, nivel, categoria and
                        // tipoClase. Each of these types also sets tipoProductoId and fechaUso.
                        if (mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 34) {
                            productosVenta.fechaUso = mainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso;
                            productosVenta.matricula = mainApplication.carrito.tarjetas.get(i).productos.get(j).matricula;
                            productosVenta.telefono = mainApplication.carrito.tarjetas.get(i).productos.get(j).telefono;
                            productosVenta.idCupoFranjaHoraria = mainApplication.carrito.tarjetas.get(i).productos.get(j).idCupoFranjaHoraria;
                            productosVenta.tipoProductoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId;
                        }
                        if (mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 10) {
                            productosVenta.fechaUso = mainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso;
                            productosVenta.idCupoFranjaHoraria = mainApplication.carrito.tarjetas.get(i).productos.get(j).idCupoFranjaHoraria;
                            productosVenta.tipoProductoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId;
                        }
                        if (mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 35 || mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 36) {
                            productosVenta.fechaUso = mainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso;
                            productosVenta.telefono = mainApplication.carrito.tarjetas.get(i).productos.get(j).telefono;
                            productosVenta.idCupoFranjaHoraria = mainApplication.carrito.tarjetas.get(i).productos.get(j).idCupoFranjaHoraria;
                            productosVenta.tipoProductoId = mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId;
                            productosVenta.personas = mainApplication.carrito.tarjetas.get(i).productos.get(j).personas;
                            productosVenta.nivel = mainApplication.carrito.tarjetas.get(i).productos.get(j).nivel;
                            productosVenta.categoria = mainApplication.carrito.tarjetas.get(i).productos.get(j).categoria;
                            productosVenta.tipoClase = mainApplication.carrito.tarjetas.get(i).productos.get(j).tipoClase;
                        }
                        // This test uses productoId, which now holds the product's own id, not its
                        // type. Any product whose id is neither 3 nor 0 gets fechaUso whatever its
                        // type. For example, id 7 of type 20 still sends a date, while id 3 sends
                        // one only if its type is 10, 34, 35 or 36.
                        if (productosVenta.productoId != 3 && productosVenta.productoId != 0) {
                            productosVenta.fechaUso = mainApplication.carrito.tarjetas.get(i).productos.get(j).fechaUso;
                        }

                        // seguro is copied for every product, whatever its type.
                        productosVenta.seguro = mainApplication.carrito.tarjetas.get(i).productos.get(j).seguro;

                        // Only promotion products (type 3) carry a promo code.
                        if (mainApplication.carrito.tarjetas.get(i).productos.get(j).productoTipoId == 3) {
                            productosVenta.promoCodigo = mainApplication.carrito.tarjetas.get(i).productos.get(j).promoCodigo;
                        }

                        lineas.productos.add(productosVenta);

                        totalLineas = totalLineas.add(productosVenta.importe);

                    }

                }

                venta.lineas.add(lineas);
            }

        }

        // venta.total comes from the cart's getTotalPrecio rather than from the importe values
        // placed on the lines.
        venta.total = mainApplication.carrito.getTotalPrecio();

        return venta;
    }

}
