/*
 * Loads the list of services off the main thread and shows it as an animated expandable list. The
 * screen starts with only a progress bar visible. A background thread asks the web service for
 * services, passing the persisted login ticket and, when one exists, the persisted contact id. A
 * null response or an error code other than "0" replaces the progress bar with the error text. On
 * success a ServiciosAdapter is built and, back on the UI thread, the list is shown with its last
 * group open and a click handler that keeps at most one group expanded.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.ServiciosAdapter;
import com.peltario.appAstun.views.AnimatedExpandableListView;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaServicios;

public class ServiciosActivity extends BaseActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;
    private ProgressBar mServiciosCargando;
    private TextView txtError;
    private AnimatedExpandableListView mServiciosList;
    private ServiciosAdapter serviciosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_servicios);

        mainApplication = (MainApplication) getApplication();
        // When the application needs its identifier reloaded, onCreate returns before any view is
        // looked up or the request is started.
        if(mainApplication.reloadIdNeeded(this))
            return;

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        mPie = Pie.getPie(this);

        mServiciosList = (AnimatedExpandableListView) findViewById(R.id.servicios_list);
        mServiciosCargando = (ProgressBar) findViewById(R.id.servicios_cargando);
        txtError = (TextView) findViewById(R.id.txt_error);

        // Only the progress bar is visible until the request finishes, and each outcome below sets
        // all three views explicitly.
        mServiciosList.setVisibility(View.GONE);
        mServiciosCargando.setVisibility(View.VISIBLE);
        txtError.setVisibility(View.GONE);

        // The web service call blocks, so it runs on a plain thread, and every view change goes
        // through runOnUiThread.
        new Thread(new Runnable() {
            public void run() {

                Contacto contactoActual = mainApplication.getContactoPersist();

                // Obtener el ID del contacto
                Integer contactoId = null;
                // Without a persisted contact, the request is sent with a null contact id.
                if(contactoActual != null)
                    contactoId = contactoActual.id;



                // getLoginPersist() is dereferenced directly, so a persisted login must exist when
                // this screen opens.
                final RespuestaServicios serviciosResult = WebService.getServicios(mainApplication.getLoginPersist().ticket, contactoId);
                // A null result means no usable response and leads to the same error state as the
                // final branch.
                if(serviciosResult == null) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mServiciosCargando.setVisibility(View.GONE);
                            txtError.setVisibility(View.VISIBLE);
                            mServiciosList.setVisibility(View.GONE);
                        }
                    });

                }else if(serviciosResult.error.equals("0")) {
                    // almacenar servicios en el adapter
                    serviciosAdapter = new ServiciosAdapter(ServiciosActivity.this, serviciosResult.resultado.servicios);
                    // mostrar el listado
                    runOnUiThread(new Runnable() {
                        // serviciosAdapter was built on the background thread and is only attached
                        // and read here, on the UI thread.
                        public void run() {
                            mServiciosList.setVisibility(View.VISIBLE);
                            mServiciosCargando.setVisibility(View.GONE);
                            // The adapter must be set before expanding a group. The last index is
                            // getGroupCount()-1, so with 4 groups group 3 starts open; an empty list
                            // has no group to open.
                            mServiciosList.setAdapter(serviciosAdapter);
                            // ponerle al último grupo en expandido por defecto
                            if (serviciosAdapter.getGroupCount() > 0)
                                mServiciosList.expandGroup(serviciosAdapter.getGroupCount()-1);
                            // listener para expandir y plegar los grupos (colapsa el resto)
                            mServiciosList.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener() {
                                // Returning true consumes the click, so the list's built-in expand
                                // and collapse never runs and the loop below is the only toggle.
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                                    int groupCount = serviciosAdapter.getGroupCount();

                                    // Every other expanded group is collapsed and the clicked one
                                    // is toggled. With groups 0 and 3 open, a click on 1 closes 0
                                    // and 3 and opens 1, while a click on 3 just closes 3 and 0.
                                    for(int i = 0; i < groupCount; i++) {
                                        if (groupPosition != i) {
                                            if (mServiciosList.isGroupExpanded(i)) {
                                                mServiciosList.collapseGroupWithAnimation(i);
                                            }
                                        } else {
                                            if (mServiciosList.isGroupExpanded(i)) {
                                                mServiciosList.collapseGroupWithAnimation(i);
                                            } else {
                                                mServiciosList.expandGroupWithAnimation(i);
                                            }
                                        }

                                    }
                                    // After each toggle the view is scrolled back to offset 0,0.
                                    mServiciosList.scrollTo(0,0);
                                    return true;
                                }
                            });
                        }
                    });

                }else {

                    // Any error code other than "0" lands here, leaving the views in the same
                    // state as a null result.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mServiciosCargando.setVisibility(View.GONE);
                            txtError.setVisibility(View.VISIBLE);
                            mServiciosList.setVisibility(View.GONE);
                        }
                    });

                }

            }
        }).start();
    }

}
