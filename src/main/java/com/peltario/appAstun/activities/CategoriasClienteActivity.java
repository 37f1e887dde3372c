/*
 * Fetches the client categories on a background thread with the stored login ticket, then lists
 * them vertically on the UI thread. A tap is passed back to the calling activity through the
 * list's click listener, which also closes the screen. A back press fetches the list again before
 * setting RESULT_CANCELED and finishing. Each creation resets grillaFocusedItem on the application
 * to -1.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.CategoriasAdapter;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaClientesCategorias;

import java.util.List;

/**
 * Lists the client categories from the web service. Tapping one returns RESULT_OK with its list
 * position in the extra "posicion" and closes the screen.
 */
public class CategoriasClienteActivity extends AppCompatActivity {
    /**
     * Position of the last tapped category, set just before the result is returned.
     */
    public int posicioncategoria;

    // App global
    private MainApplication mainApplication;


    // Layout
    private Toolbar mToolbar;

    // Layout variables
    private RecyclerView recyclerView;
    private CategoriasAdapter categoriasAdapter;

    // Layout control variables
    private LinearLayoutManager layoutManager;

    /**
     * Written from background threads in both onCreate and onBackPressed, and read on the UI
     * thread when the adapter is built.
     */
    private List<RespuestaClientesCategorias.Resultado.ClienteCategoria> clienteCategoriaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_categorias_cliente);

        this.mainApplication = (MainApplication) getApplication();

        // Returning here skips the toolbar, the list and the fetch entirely.
        if(mainApplication.reloadIdNeeded(this)) {
            return;
        }

        // Cargamos vistas
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        // Clears the focused grid item kept on the application, so no earlier selection carries
        // into this list.
        mainApplication.grillaFocusedItem = -1;
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler_categorias);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // Layout
        recyclerView.setLayoutManager(layoutManager);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Blocking network call, which is why it runs on this worker thread and not on the
                // UI thread.
                final RespuestaClientesCategorias respuesta = WebService.clientesCategorias(mainApplication.getLoginPersist().ticket);
                // Error "0" means success. Any other value shows the server's mensajeError in a
                // toast, and no answer the generic error, and no adapter is set.
                if (respuesta != null && respuesta.error.equals("0")) {

                    clienteCategoriaList = respuesta.resultado.categorias;

                    // Views may only be changed on the UI thread, so the adapter is built and
                    // attached here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Seteamos adapter
                            categoriasAdapter = new CategoriasAdapter(mainApplication, CategoriasClienteActivity.this, clienteCategoriaList, new ListItemClickListener() {
                                @Override
                                public void onRetryClick(View caller, int posicion) {
                                    // The caller gets the tapped position as an Intent extra, so
                                    // that a back press (RESULT_CANCELED) is told apart.
                                    posicioncategoria = posicion;
                                    setResult(RESULT_OK, new Intent().putExtra("posicion", posicioncategoria));
                                    finish();
                                }
                            });

                            recyclerView.setAdapter(categoriasAdapter);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainApplication, respuesta != null ? respuesta.mensajeError : getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
        }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Repeats the same request as onCreate. A null answer returns without setting a
                // result or calling finish from this thread.
                final RespuestaClientesCategorias respuesta = WebService.clientesCategorias(mainApplication.getLoginPersist().ticket);
                if (respuesta == null) {
                    return;
                }
                // The fetched list replaces clienteCategoriaList before the cancel result is set.
                clienteCategoriaList = respuesta.resultado.categorias;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_CANCELED carries no extra, so the caller receives no position.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }

        }).start();


    }
}
