/*
 * Shows the user's rates in an expandable list that behaves as an accordion. onCreate shows a
 * progress bar, then a background thread asks the web service for rates with the persisted login
 * ticket and, if there is one, the persisted contact's id. On a non-empty answer the UI thread
 * swaps the spinner for the list, sets the adapter and opens the last group. On a null or empty
 * answer it closes the screen with a toast. The adapter field is written on the worker thread and
 * read only inside the UI runnables posted after that write.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.TarifasAdapter;
import com.peltario.appAstun.views.AnimatedExpandableListView;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaTarifas;

public class TarifasActivity extends BaseActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;

    private AnimatedExpandableListView mTarifasList;
    private TarifasAdapter tarifasAdapter;
    private ProgressBar mTarifasCargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_tarifas);

        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded returns true, onCreate returns before any view is looked up or any
        // request is started.
        if(mainApplication.reloadIdNeeded(this)) return;

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        mPie = Pie.getPie(this);

        mTarifasList = (AnimatedExpandableListView) findViewById(R.id.tarifas_list);
        mTarifasCargando = (ProgressBar) findViewById(R.id.tarifas_cargando);
        // The list stays hidden and the spinner visible until the worker thread posts its outcome,
        // and only one of the two UI runnables below runs to change them.
        mTarifasList.setVisibility(View.GONE);
        mTarifasCargando.setVisibility(View.VISIBLE);
        // The web service call blocks, so it runs off the UI thread, and every view change is
        // posted back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Contacto contacto = mainApplication.getContactoPersist();
                // Without a persisted contact, null is sent as the contact id.
                Integer idContacto = (contacto != null) ? contacto.id : null;
                RespuestaTarifas respuestaTarifas = WebService.getTarifas(mainApplication.getLoginPersist().ticket, idContacto);
                // A failed request (null) is shown as no result.
                tarifasAdapter = respuestaTarifas != null ? new TarifasAdapter(TarifasActivity.this, respuestaTarifas.resultado.tarifas) : null;

                // A null response and an empty rates list both take the else branch, which
                // finishes the activity.
                if(respuestaTarifas != null && respuestaTarifas.resultado.tarifas.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTarifasList.setVisibility(View.VISIBLE);
                            mTarifasCargando.setVisibility(View.GONE);
                            mTarifasList.setAdapter(tarifasAdapter);

                            // Expandir el último grupo
                            mTarifasList.expandGroup(tarifasAdapter.getGroupCount()-1);
                            // Listener para colapsar y expandir con animaciones grupos
                            mTarifasList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                    // Accordion behaviour: each other expanded group is collapsed
                                    // and the clicked group is toggled, so afterwards at most the
                                    // clicked group is open. With three groups, group 2 open and
                                    // group 0 clicked, group 2 collapses and group 0 expands;
                                    // clicking group 0 again collapses it and leaves none open.
                                    final int groups = tarifasAdapter.getGroupCount();
                                    for (int i=0; i<groups; i++) {
                                        if(groupPosition != i) {
                                            if (mTarifasList.isGroupExpanded(i)) {
                                                mTarifasList.collapseGroupWithAnimation(i);
                                            }
                                        }else{
                                            if (mTarifasList.isGroupExpanded(i)) {
                                                mTarifasList.collapseGroupWithAnimation(i);
                                            } else {
                                                mTarifasList.expandGroupWithAnimation(i);
                                            }
                                        }
                                    }
                                    mTarifasList.scrollTo(0, 0);
                                    // Returning true marks the click as handled, so the list's
                                    // default non-animated expand or collapse does not also run on
                                    // top of the animated one.
                                    return true;
                                }
                            });
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTarifasCargando.setVisibility(View.GONE);
                            finish();
                            // The toast uses the application as its context rather than the
                            // activity that has just been finished.
                            Toast.makeText(mainApplication, "No se ha encontrado ningún resultado", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
