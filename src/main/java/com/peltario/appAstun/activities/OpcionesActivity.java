/*
 * Lets the user turn the location and notification permissions on or off. Each switch starts from
 * the matching static flag in MainApplication. On change it writes the new value to the
 * preferencesFile.dat preferences under a key with the same name, then updates that static flag so
 * both stay in step.
 */
package com.peltario.appAstun.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class OpcionesActivity extends AppCompatActivity {

    private MainApplication mainApplication;

    private Toolbar mToolbar;
    private Pie mPie;
    private Switch swLocalizacion;
    private Switch swNotificaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_opciones);

        mainApplication = (MainApplication) getApplication();
        // When this returns true the switches are never bound or given listeners.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        swLocalizacion = (Switch) findViewById(R.id.sw_localizacion);
        swNotificaciones = (Switch) findViewById(R.id.sw_notificaciones);
        // The initial state is set before the listeners are attached, so loading it writes nothing
        // to preferences.
        swLocalizacion.setChecked(MainApplication.permisoLocalizacion);
        swNotificaciones.setChecked(MainApplication.permisoNotificaciones);

        swLocalizacion.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
                SharedPreferences pref = getSharedPreferences("preferencesFile.dat", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("permisoLocalizacion", isChecked);
                // commit writes synchronously on the UI thread, so the stored value is in place
                // before the static flag changes.
                editor.commit();
                MainApplication.permisoLocalizacion = isChecked;
            }
        });

        swNotificaciones.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = getSharedPreferences("preferencesFile.dat", 0);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("permisoNotificaciones", isChecked);
                editor.commit();
                MainApplication.permisoNotificaciones = isChecked;
            }
        });

    }
}
