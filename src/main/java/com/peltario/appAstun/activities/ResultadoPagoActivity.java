/*
 * Shows the outcome of a finished payment. The order number, date, amount, operation number and
 * locator arrive as intent extras and are written into text views. The cards of the shared
 * application cart are listed in a vertical RecyclerView. On creation it logs a "pago_realizado"
 * analytics event with the buyer's email (when a persisted contact exists), the formatted amount
 * and the current local time. Leaving through the button or the back key empties the shared cart,
 * drops cards whose number is empty, and opens MainActivity.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.TarjetasAdapter;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

import java.math.BigDecimal;
import java.util.Date;

public class ResultadoPagoActivity extends AppCompatActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;
    private FirebaseAnalytics analytics;
    private TextView txtNumOrden, txtFecha, txtImporte, txtNumeroOperacion, txtLocalizador;
    private Button btnVolver;
    private RecyclerView recyclerCarrito;
    private int numOrden;
    private String fecha;
    private String importe;
    private String numeroOperacion;
    private String localizador;
    private TarjetasAdapter tarjetasAdapter;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_resultado_pago);

        mainApplication = (MainApplication) getApplication();
        // If the application reports that its identifier must be reloaded, setup stops here, so
        // none of the views, intent extras or the analytics event below are touched in that case.
        if(mainApplication.reloadIdNeeded(this))
            return;

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mToolbar.setBtnAtrasVisibility(View.INVISIBLE);

        mPie = Pie.getPie(this);

        txtNumOrden = (TextView) findViewById(R.id.txt_numero_orden_res);
        txtFecha = (TextView) findViewById(R.id.txt_fecha_res);
        txtImporte = (TextView) findViewById(R.id.txt_importe_res);
        txtNumeroOperacion = (TextView) findViewById(R.id.txt_numero_operacion_res);
        txtLocalizador = (TextView) findViewById(R.id.txt_localizador_res);
        btnVolver = (Button) findViewById(R.id.btn_volver);
        recyclerCarrito = (RecyclerView) findViewById(R.id.recycler_carrito);

        //cargar el recyclerview de tarjetas del carrito
        tarjetasAdapter = new TarjetasAdapter(mainApplication, this, mainApplication.carrito.tarjetas, false);
        // The adapter is given the shared cart's tarjetas list, the same list the exit handlers
        // below prune.
        recyclerCarrito.setAdapter(tarjetasAdapter);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerCarrito.setLayoutManager(layoutManager);

        //obtener los datos que nos llegan mediante el intent
        numOrden = getIntent().getIntExtra("ventaId", 0);
        // A missing ventaId above yields order number 0, while each missing string extra comes
        // back as null.
        fecha = getIntent().getStringExtra("fecha");
        importe = getIntent().getStringExtra("importe");
        localizador = getIntent().getStringExtra("localizador");

        // importe must be decimal text such as "25.50". BigDecimal throws NumberFormatException on
        // malformed text and NullPointerException when the extra is absent.
        BigDecimal bImporte = new BigDecimal(importe);

        numeroOperacion = getIntent().getStringExtra("numeroOperacion");



        txtNumOrden.setText(String.valueOf(numOrden));
        txtFecha.setText(fecha);
        // The same formatted text is sent to analytics below, so the screen and the event show the
        // amount identically.
        txtImporte.setText(Funciones.formatoMoneda(bImporte));

        Log.wtf("prueba", "nop: " + numeroOperacion);

        txtNumeroOperacion.setText(numeroOperacion);
        txtLocalizador.setText(localizador);

        Date mDate = new Date();

        // Date counts years from 1900 and months from 0, hence the +1900 and +1. No field is
        // zero-padded, so month index 2 is written as "3" and minute 7 as "7", not "07".
        String dateFormat = (mDate.getYear()+1900) + "-" + (mDate.getMonth()+1) + "-" + mDate.getDate() + " " + mDate.getHours() + ":" + mDate.getMinutes();

        Bundle bundle = new Bundle();

//      Indicar el usuario de la compra
        if(mainApplication.getContactoPersist() != null)
            bundle.putString("usuario", mainApplication.getContactoPersist().email);

        // The usuario key is added above only when a persisted contact exists, so the event can
        // lack it.
        bundle.putString("importe", Funciones.formatoMoneda(bImporte));

        bundle.putString("fecha_hora", dateFormat);

        // The event is logged each time onCreate runs past the reload check.
        analytics.logEvent("pago_realizado", bundle);

        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mainApplication.carrito.vaciarCarrito();

                // Removing index j shifts the next card into slot j, so j-- makes the loop
                // re-check that slot. With numbers "", "" and "7", both empty entries are removed
                // and "7" stays.
                for(int j = 0; j < mainApplication.carrito.tarjetas.size(); j++) {
                    if(mainApplication.carrito.tarjetas.get(j).numero.equals("")) {
                        mainApplication.carrito.tarjetas.remove(j);
                        j--;
                    }
                }

                // MainActivity is started without calling finish() on this activity.
                Intent intent = new Intent(ResultadoPagoActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity first. The same cart cleanup and
        // MainActivity start as in the button handler still run afterwards.
        super.onBackPressed();

        //vaciar carrito
        mainApplication.carrito.vaciarCarrito();

        for(int j = 0; j < mainApplication.carrito.tarjetas.size(); j++) {
            if(mainApplication.carrito.tarjetas.get(j).numero.equals("")) {
                mainApplication.carrito.tarjetas.remove(j);
                j--;
            }
        }

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
