/*
 * Shows the cart's cards in a vertical list with the formatted total, and opens the payment-method
 * screen only when the cart holds products and no card is blocked. Both the list and the total
 * read mainApplication.carrito. onCreate builds the views and listener, and onResume rebuilds the
 * adapter and total so that the current cart contents show on return. If reloadIdNeeded returns
 * true, onCreate stops before any view is bound.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.TarjetasAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.model.FormasPago;
import com.peltario.appAstun.webservice.model.Producto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CarritoActivity extends BaseActivity {

    // App global
    private MainApplication mainApplication;


    // Layout
    private Toolbar mToolbar;
    private Pie mPie;

    // Variables layout
    private Button btnPago;
    /**
     * Public and static, so it is reachable without an instance and holds the view assigned by the
     * most recent onCreate.
     */
    public static TextView txtTotal;
    private RecyclerView recyclerTarjetas;
    private LinearLayoutManager layoutManager;
    private TarjetasAdapter tarjetasAdapter;

    private ArrayList<FormasPago> formasPago = new ArrayList<FormasPago>();
    private int formaPagoId = -1;
    private int posicion = -1;
    /**
     * Pass flag for the pay button. Any blocked card clears it during a click, and it is set back
     * to true after the check so that each click starts clean.
     */
    private boolean nuevoSkipassCorrecto = true;
    private FirebaseAnalytics analytics;

    private ArrayList<Producto> todosProductos = new ArrayList<Producto>();

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume rather than reused, so cards changed while
        // another screen was open appear; it is built with the same arguments as in onCreate.
        tarjetasAdapter = new TarjetasAdapter(this.mainApplication, CarritoActivity.this, mainApplication.carrito.tarjetas, true);

        recyclerTarjetas.setAdapter(tarjetasAdapter);
        // The total goes through its string form into a BigDecimal, so formatoMoneda always
        // receives a BigDecimal whatever getTotalPrecio returns.
        txtTotal.setText(getString(R.string.total) + " " + Funciones.formatoMoneda(new BigDecimal(mainApplication.carrito.getTotalPrecio().toString())));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_carrito);

        this.mainApplication = (MainApplication) getApplication();

        // When the app must reload its id, the rest of setup is skipped and no views or listeners
        // are bound.
        if(mainApplication.reloadIdNeeded(this)) {
            return;
        }
        // Cargamos vistas
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        btnPago = findViewById(R.id.btn_pago);
        txtTotal = findViewById(R.id.txt_total);
        recyclerTarjetas = findViewById(R.id.recycler_tarjetas);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerTarjetas.setLayoutManager(layoutManager);

        txtTotal.setText(getString(R.string.total) + " " + Funciones.formatoMoneda(new BigDecimal(mainApplication.carrito.getTotalPrecio().toString())));



        tarjetasAdapter = new TarjetasAdapter(mainApplication, CarritoActivity.this, mainApplication.carrito.tarjetas, true);
        recyclerTarjetas.setAdapter(tarjetasAdapter);

        // An empty cart hides the list, and onResume does not make it visible again.
        if(mainApplication.carrito.getTotalCantidad() == 0){
            recyclerTarjetas.setVisibility(View.GONE);
        }

        btnPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Payment needs at least one product across all cards; otherwise a centered
                // carrito_vacio toast is shown instead.
                if(!mainApplication.carrito.getTodosLosProductos().isEmpty()) {
                    for(int i = 0; i < mainApplication.carrito.tarjetas.size(); i++){
                        // A card is blocked only when it holds exactly one product and that
                        // product's id is 19; a card holding that product plus others passes. Each
                        // blocked card gets its own toast ending in its alias, because the loop
                        // does not stop at the first match.
                        if(mainApplication.carrito.tarjetas.get(i).productos.size()==1){
                            if(mainApplication.carrito.tarjetas.get(i).productos.get(0).id == 19){
                                Toast toast = Toast.makeText(mainApplication, getString(R.string.controltipoproducto)+mainApplication.carrito.tarjetas.get(i).alias, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                nuevoSkipassCorrecto = false;
                                }
                        }
                    }
                    if(nuevoSkipassCorrecto){
                        Intent formasPagos = new Intent(CarritoActivity.this, FormasPagoActivity.class);
                        startActivity(formasPagos);
                    }
                    nuevoSkipassCorrecto = true;

                }
                else {
                    Toast toast = Toast.makeText(mainApplication, R.string.carrito_vacio, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }
}
