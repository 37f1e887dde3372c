/*
 * Lists the webcams from the application's loaded configuration and opens ImagenActivity for the
 * one tapped. The screen is built only when mainApplication.reloadIdNeeded(this) returns false;
 * otherwise onCreate sets the layout and leaves the toolbar, footer and list unset.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.adapters.WebcamsAdapter;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.model.Webcam;

public class WebcamsActivity extends BaseActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;
    private WebcamsAdapter adapter;
    private ListView mVwLista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_webcams);

        mainApplication = (MainApplication)this.getApplication();

        // The toolbar, footer and adapter are all created inside this branch, so code added after
        // it must not assume mToolbar, mPie or adapter are non-null.
        if(!mainApplication.reloadIdNeeded(this)) {
            mToolbar = Toolbar.getToolbar(this);
            mToolbar.setBtnUsuarioVisibility(View.GONE);
            mPie = Pie.getPie(this);

            mVwLista = (ListView) findViewById(R.id.vw_lista);
            adapter = new WebcamsAdapter(this, mainApplication.resultadoConfiguracion.webcams);
            mVwLista.setAdapter(adapter);
            mVwLista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // adapter.getItem maps the tapped row back to its Webcam. Its ruta, nombre and
                    // fechaCaptura travel as the "ruta", "nombre" and "fecha" extras.
                    Webcam webcam = adapter.getItem(position);

                    Intent irImagen = new Intent(WebcamsActivity.this, ImagenActivity.class);
                    irImagen.putExtra("ruta", webcam.ruta);
                    irImagen.putExtra("nombre", webcam.nombre);
                    irImagen.putExtra("fecha", webcam.fechaCaptura);
                    startActivity(irImagen);
                }
            });
        }
    }
}
