/*
 * Shows the list for one ski pass card after a two-step selection. onCreate opens LoginActivity, a
 * successful login opens SkipassSeleccionaActivity, and a chosen card number starts the web
 * service query. onActivityResult drives that chain and closes this screen when either step comes
 * back without RESULT_OK. The query runs in an AsyncTask that sends the login ticket, the stored
 * contact id or null, and the card number, then swaps the loading view for the list, the empty
 * view or an error dialog.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.CuantoMeQuedaAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.CuantoMeQueda;
import com.peltario.appAstun.webservice.model.RespuestaCuantoMeQueda;

import java.util.List;

public class CuantoMeQuedaActivity extends BaseActivity {

    // Request codes
    private static final int SKIPASS_ACTIVITY_REQUEST = 5106;

    // App global
    private MainApplication mainApplication;

    // Layout
    private Toolbar mToolbar;
    private Pie mPie;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Shown while waiting. After the answer the list or mVwVacia takes its place, while an error
     * hides only this view and leaves the area blank behind the dialog.
     */
    private View mVwCargando;
    private View mVwVacia;
    /**
     * Card number from the selection screen's numTarjeta extra; it must be set before
     * cargarCuantoMeQueda runs, since the background task reads it.
     */
    private String numeroTarjeta;

    // FCM token
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_cuanto_me_queda);

        mainApplication = (MainApplication) getApplication();
        if(mainApplication.reloadIdNeeded(this)) {
            return;
        }

        // Capturamos token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCMLog", "getInstanceId failed", task.getException());
                            return;
                        }

                        token = task.getResult().getToken();
                    }
                });

        // Cargamos vistas
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        mRecyclerView = (RecyclerView) this.findViewById(R.id.vw_lista);
        mVwCargando = this.findViewById(R.id.vw_cargando);
        mVwVacia = this.findViewById(R.id.vw_vacia);
        // Starting state: loading shown, list and empty view hidden until the query answers.
        mVwCargando.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        mVwVacia.setVisibility(View.GONE);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Abrimos login de tarjetas para obtener tarjeta
        abrirLoginTarjeta();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Defaults to closing; only a successful step or a request code this screen did not start
        // clears it.
        boolean finishActivity = true;

        // Tarjeta seleccionada para cargar
        if(requestCode == SKIPASS_ACTIVITY_REQUEST) {
            if(resultCode == RESULT_OK) {
                // data is read only under RESULT_OK, where the selection screen supplies the
                // extra.
                numeroTarjeta = data.getStringExtra("numTarjeta");
                cargarCuantoMeQueda();
                finishActivity = false;
            }
        }

        // Tarjeta logueada
        else if(requestCode == Toolbar.LOGIN_ACTIVITY_REQUEST) {
            if(resultCode == RESULT_OK) {
                Intent i = new Intent(this, SkipassSeleccionaActivity.class);
                startActivityForResult(i, SKIPASS_ACTIVITY_REQUEST);
                finishActivity = false;
            }
        }

        else {
            // Results for request codes this screen did not start leave it open.
            finishActivity = false;
        }

        // Si hay que cerrar activity
        if(finishActivity) {
            finish();
        }
    }

    // Metodos privados
    private void abrirLoginTarjeta() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, Toolbar.LOGIN_ACTIVITY_REQUEST);
    }

    private void cargarCuantoMeQueda() {

        new AsyncTask<Object, Void, RespuestaCuantoMeQueda>() {

            @Override
            protected RespuestaCuantoMeQueda doInBackground(Object[] params) {

                try {

                    String ticket = mainApplication.getLoginPersist().ticket;
                    Contacto c = mainApplication.getContactoPersist();
                    // A missing stored contact is sent as a null id rather than failing.
                    Integer id = c != null ? c.id : null;
                    return WebService.cuantoMeQueda(ticket, id, numeroTarjeta);

                } catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(final RespuestaCuantoMeQueda respuesta) {
                // The task can finish after the user has left; touching views or building a dialog
                // at that point is skipped.
                if(isFinishing()) {
                    return;
                }

                // Parseamos error
                String error = null;

                // Si no hay respuesta o error
                if(respuesta == null || respuesta.error == null) {
                    error = getString(R.string.error_generico);
                }

                // Si error
                else if(!respuesta.error.equals("0") || respuesta.resultado == null) {
                    if(respuesta.mensajeError == null || respuesta.mensajeError.length() == 0) {
                        error = getString(R.string.error_generico);
                    } else {
                        error = respuesta.mensajeError;
                    }
                }

                // Si hay error
                if(error != null) {

                    // Mostramos dialogo con error
                    new AlertDialog.Builder(CuantoMeQuedaActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dlg_error_title)
                            .setMessage(error)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                    // Ocultamos vista cargando y salimos del método
                    mVwCargando.setVisibility(View.GONE);
                    return;
                }

                // Obtenemos size
                int size = respuesta.resultado.cuantoMeQueda != null ? respuesta.resultado.cuantoMeQueda.size() : 0;

                // Si no hay elementos
                if(respuesta.resultado.cuantoMeQueda == null || size == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mVwVacia.setVisibility(View.VISIBLE);
                }

                // Si hay elementos
                else {

                    // Adapter
                    mAdapter = new CuantoMeQuedaAdapter(mainApplication, CuantoMeQuedaActivity.this, respuesta.resultado.cuantoMeQueda);
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mVwVacia.setVisibility(View.GONE);
                }

                // Ocultamos vista cargando
                mVwCargando.setVisibility(View.GONE);
            }
        }.execute((Void)null);
    }
}
