/*
 * Shows the signed-in contact's orders page by page, 5 rows per page, fetched from the web service
 * on background threads and listed in a RecyclerView. cargaResultados fetches the current page
 * and, on the UI thread, sets the page label, the empty message and the previous/next buttons. The
 * buttons step pagina between 1 and totalPaginas and reload. totalPaginas is written only by
 * cargaNumPaginas, which onCreate starts just before the first page load. The button state
 * therefore uses whatever value that request has stored by the time a page arrives.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.MisPedidosAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaPedidos;

public class MisPedidosActivity extends AppCompatActivity {

    // Vistas
    private Toolbar mToolbar;
    private Pie mPie;

    private RecyclerView recyclerPedidos;
    private Button btnAnterior;
    private Button btnSiguiente;
    private TextView txtNumPagina;
    private TextView txtVacia;
    private ProgressBar cargando;

    /**
     * The layout manager is created once and reused each time a page is attached to the list.
     */
    private RecyclerView.LayoutManager layout = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

    private MisPedidosAdapter adapter;

    private MainApplication mainApplication;

    /**
     * filasPagina is the page size sent to the service, pagina is the 1-based current page, and
     * totalPaginas stays 0 until cargaNumPaginas sets it.
     */
    private int filasPagina = 5;
    private int pagina = 1;
    private int totalPaginas = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cambiar transición
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_mis_pedidos);

        mainApplication = (MainApplication)getApplication();

        // When a reload is needed, onCreate returns before any view is looked up or any request is
        // sent.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        // Obtener referencia a la toolbar
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        // Obtener referencia al pie de página
        mPie = Pie.getPie(this);

        recyclerPedidos = (RecyclerView)findViewById(R.id.recycler_pedidos);
        btnAnterior = (Button)findViewById(R.id.btn_anterior);
        btnSiguiente = (Button)findViewById(R.id.btn_siguiente);
        txtNumPagina = (TextView)findViewById(R.id.txt_num_pagina);
        txtVacia = (TextView)findViewById(R.id.txt_vacia);
        cargando = (ProgressBar)findViewById(R.id.cargando);

        txtVacia.setVisibility(View.GONE);

        // Runs on its own thread, in parallel with cargaResultados below. It is the only place
        // that sets totalPaginas.
        cargaNumPaginas();

        // The list, the page label and both buttons stay hidden until the first page result
        // decides what to show.
        btnAnterior.setVisibility(View.GONE);
        btnSiguiente.setVisibility(View.GONE);
        recyclerPedidos.setVisibility(View.GONE);
        txtNumPagina.setVisibility(View.GONE);

        /* ------------------------- Carga datos --------------------------- */
            cargaResultados();

        /* Función boton de siguiente página del listado de resultados */
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both the shown page label and pagina must be below totalPaginas. The label
                // updates only when a page arrives, so it can lag behind pagina while a load runs.
                // Example: with totalPaginas 2 on page 1, a tap sets pagina to 2 and then hides
                // Next.
                if (Integer.parseInt(txtNumPagina.getText().toString()) < totalPaginas && pagina < totalPaginas) {
                    pagina = pagina + 1;
                    cargaResultados();
                    btnAnterior.setVisibility(View.VISIBLE);
                }
                if (pagina == totalPaginas){
                    btnSiguiente.setVisibility(View.INVISIBLE);
                } else {
                    btnSiguiente.setVisibility(View.VISIBLE);
                }

            }
        });

        /* Función boton de página anterior del listado de resultados */
        btnAnterior.setVisibility(View.INVISIBLE);
        // Mirrors Next. It steps back only while both the label and pagina are above 1, and hides
        // itself on reaching page 1.
        btnAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (Integer.parseInt(txtNumPagina.getText().toString()) > 1 && pagina > 1){
                    pagina = pagina - 1;
                    cargaResultados();
                    btnSiguiente.setVisibility(View.VISIBLE);
                }
                if (pagina == 1) {
                    btnAnterior.setVisibility(View.INVISIBLE);
                } else {
                    btnAnterior.setVisibility(View.VISIBLE);
                }

            }
        });
    } // onCreate


    /* Método para cargar pedidos */
    public void cargaResultados() {
        // The spinner appears and the list turns INVISIBLE rather than GONE, so it keeps its space
        // while the page loads.
        cargando.setVisibility(View.VISIBLE);
        recyclerPedidos.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Obtener respuesta de WebService
                final RespuestaPedidos respuestaPedidos = WebService.getPedidosCliente(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id, pagina, filasPagina);
                // On a failed request nothing is posted and the spinner stays visible.
                if (respuestaPedidos == null) {
                    return;
                }
                // The adapter is built on the worker thread from this page's pedidos. It is stored
                // in the field and attached only on the UI thread.
                adapter = new MisPedidosAdapter(mainApplication, MisPedidosActivity.this, respuestaPedidos.resultado.pedidos);

                // Every view change goes through runOnUiThread, because this code runs on the
                // worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Activa el RecyclerView y el adaptador
                        recyclerPedidos.setLayoutManager(layout);
                        recyclerPedidos.setAdapter(adapter);
                        // Cargar número de página
                        txtNumPagina.setText(String.valueOf(pagina));
                        cargando.setVisibility(View.GONE);
                        recyclerPedidos.setVisibility(View.VISIBLE);

                        // With zero rows, the empty message appears and the list is hidden. The
                        // page label and buttons keep the hidden state they were given in
                        // onCreate.
                        if (respuestaPedidos.resultado.totalRows == 0) {
                            txtVacia.setVisibility(View.VISIBLE);
                            recyclerPedidos.setVisibility(View.GONE);
                        } else if (respuestaPedidos.resultado.totalRows != 0) {
                            recyclerPedidos.setVisibility(View.VISIBLE);
                            txtNumPagina.setVisibility(View.VISIBLE);
                            // Comprobar la página actual y las páginas totales para activar o desactivar los botones
                            if (pagina == 1) {
                                btnAnterior.setVisibility(View.INVISIBLE);
                            } else {
                                btnAnterior.setVisibility(View.VISIBLE);
                            }
                            // totalPaginas is the value stored by cargaNumPaginas. While it is
                            // still 0, page 1 does not equal it, so Next is shown. Once it is 1,
                            // Next is hidden on page 1.
                            if (pagina == totalPaginas){
                                btnSiguiente.setVisibility(View.INVISIBLE);
                            } else {
                                btnSiguiente.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /* Método para calcular el número de páginas */
    public void cargaNumPaginas() {

        // Only stores totalPaginas from a background thread and changes no view. A null response
        // leaves the previous value, which is 0 at start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Obtener respuesta de WebService
                final RespuestaPedidos respuestaPedidos = WebService.getPedidosCliente(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id, pagina, filasPagina);
                if (respuestaPedidos != null) {
                    totalPaginas = respuestaPedidos.resultado.totalPages;
                }
            }
        }).start();
    }

}
