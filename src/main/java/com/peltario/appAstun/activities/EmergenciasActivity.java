/*
 * Shows the emergency screen: the device position in one of four panels, a button that opens the
 * dialer with the emergency number, and buttons that request location permission or open the
 * settings that enable location. ComprobarPermisos is the entry point, run from onCreate, onResume
 * and the permission button. With both location permissions it moves on to
 * ComprobarUbicacionHabilitada, which calls CargarUbicacion only when GPS is on and
 * mainApplication.permisoLocalizacion is set. CargarUbicacion shows the position and, for a user
 * with a stored login ticket, uploads it on a worker thread together with the Firebase token
 * fetched in onCreate. Each state change shows one of the four panels and hides the other three.
 */
package com.peltario.appAstun.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.funciones.LocationFunctions;
import com.peltario.appAstun.objects.Degrees;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

public class EmergenciasActivity extends BaseActivity {

    private Toolbar mToolbar;
    private Pie mPie;

    private MainApplication mainApplication;

    private View mVwPosicionOk;
    private View mVwPosicionCargando;
    private View mVwPosicionNo;
    private View mVwPosicionDeshabilitada;
    private TextView mTxtLatitud;
    private TextView mTxtLongitud;
    private View mBtnLlamar;
    private Button mBtnPermisoUbicacion;
    private Button mBtnPermisoUbicacionDeshabilitada;

    // Firebase
    private String token;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise this screen's permission request.
     */
    private static final int PERMISSIONS_REQUEST = 2505;

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks each time the screen returns, so a permission granted or GPS enabled in the
        // settings opened from here is picked up; passing false never shows the system permission
        // dialog.
        ComprobarPermisos(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_emergencias);

        mainApplication = (MainApplication)getApplication();
        // When reloadIdNeeded returns true, onCreate stops here and none of the views or listeners
        // below are set up.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        // Fetches the Firebase instance ID asynchronously. The listener fills token, which stays
        // null until this succeeds and remains null on failure, so a position uploaded before then
        // sends a null token.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FCMLog", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        token = task.getResult().getToken();
                    }
                });

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        mVwPosicionOk = findViewById(R.id.vw_posicion_ok);
        mVwPosicionCargando = findViewById(R.id.vw_posicion_cargando);
        mVwPosicionNo = findViewById(R.id.vw_posicion_no);
        mVwPosicionDeshabilitada = findViewById(R.id.vw_posicion_deshabilitada);
        mTxtLatitud = (TextView) findViewById(R.id.txt_latitud);
        mTxtLongitud = (TextView) findViewById(R.id.txt_longitud);
        mBtnPermisoUbicacion = (Button) findViewById(R.id.btn_permiso_ubicacion);
        mBtnPermisoUbicacionDeshabilitada = (Button) findViewById(R.id.btn_activar_ubicacion);
        mBtnLlamar = findViewById(R.id.btn_llamar);

        mBtnPermisoUbicacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComprobarPermisos(true);
            }
        });

        mBtnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number from
                // R.string.emergencias_atc_tlf filled in. The user still places the call, so no
                // call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.emergencias_atc_tlf)));
                startActivity(intent);
            }
        });

        mBtnPermisoUbicacionDeshabilitada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // permisoLocalizacion tells the two disabled cases apart. When it is set, the GPS
                // provider must be off, so the system location settings are opened; otherwise the
                // app's own OpcionesActivity is opened instead.
                if (mainApplication.permisoLocalizacion) {
                    // Abrimos ajustes de localización
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                } else {
                    // Vamos a las opciones de la aplicación
                    Intent intent = new Intent(EmergenciasActivity.this, OpcionesActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Sets the initial panel without prompting; the permission dialog appears only after the
        // user taps mBtnPermisoUbicacion.
        ComprobarPermisos(false);
    }

    /**
     * Requires both fine and coarse location. If either is missing, the no-position panel is shown
     * and, only when solicitar is true, both are requested, with the answer arriving in
     * onRequestPermissionsResult.
     */
    private void ComprobarPermisos(boolean solicitar) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ComprobarUbicacionHabilitada();
        } else {
            mVwPosicionCargando.setVisibility(View.GONE);
            mVwPosicionOk.setVisibility(View.GONE);
            mVwPosicionNo.setVisibility(View.VISIBLE);
            mVwPosicionDeshabilitada.setVisibility(View.GONE);

            // Si hay que solicitarlo, lo hacemos
            if (solicitar) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
            }
        }

    }

    /**
     * Location counts as usable only when the GPS provider is enabled and
     * mainApplication.permisoLocalizacion is true. For example, GPS on with the flag false still
     * shows the disabled panel. Network-based location is not consulted.
     */
    private void ComprobarUbicacionHabilitada() {

        boolean ubicacionDeshabilitada = true;

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (mainApplication.permisoLocalizacion) ubicacionDeshabilitada = false;
        }

        if (ubicacionDeshabilitada) {
            mVwPosicionCargando.setVisibility(View.GONE);
            mVwPosicionOk.setVisibility(View.GONE);
            mVwPosicionNo.setVisibility(View.GONE);
            mVwPosicionDeshabilitada.setVisibility(View.VISIBLE);
        } else {
            CargarUbicacion();
        }
    }

    /**
     * Shows the loading panel and asks LocationFunctions for a position. A null location changes
     * nothing, so the loading panel stays visible.
     */
    private void CargarUbicacion() {
        mVwPosicionCargando.setVisibility(View.VISIBLE);
        mVwPosicionOk.setVisibility(View.GONE);
        mVwPosicionNo.setVisibility(View.GONE);
        mVwPosicionDeshabilitada.setVisibility(View.GONE);

        // Obtenemos la ubicación actual

        LocationFunctions locationFunctions = new LocationFunctions() {
            @Override
            public void onLocationReceived(final Location location) {
                if (location != null) {
                    // View changes are posted with runOnUiThread so they run on the UI thread
                    // whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mVwPosicionCargando.setVisibility(View.GONE);
                            mVwPosicionOk.setVisibility(View.VISIBLE);
                            mVwPosicionNo.setVisibility(View.GONE);
                            mVwPosicionDeshabilitada.setVisibility(View.GONE);

                            Degrees degreesLatitude = new Degrees(location.getLatitude());
                            Degrees degreesLongitude = new Degrees(location.getLongitude());

                            // Each coordinate is formatted by Degrees with the labels passed for
                            // its two directions: N/S for latitude and E/W for longitude.
                            mTxtLatitud.setText(degreesLatitude.toString("N ", "S "));
                            mTxtLongitud.setText(degreesLongitude.toString("E ", "W "));
                        }
                    });

                    RespuestaLogin.Resultado loginPersist = mainApplication.getLoginPersist();
                    // Without a stored login carrying a non-empty ticket, the position is only
                    // displayed, not uploaded.
                    if (loginPersist == null || Funciones.stringNullOrEmpty(loginPersist.ticket)) return;

                    final String ticket = loginPersist.ticket;
                    Contacto contacto = mainApplication.getContactoPersist();
                    // A missing contact sends a null contact id rather than skipping the upload.
                    final Integer contactoId = contacto == null ? null : contacto.id;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a new thread so the network call stays off the UI thread.
                            // The float accuracy is widened to double, and the call's result is
                            // not used.
                            WebService.insertarUbicacion(ticket, token, contactoId, 3, location.getLatitude(), location.getLongitude(), location.getAltitude(), (double) location.getAccuracy(), null);
                        }
                    }).start();
                }
            }
        };

        locationFunctions.getLocation(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {

            // An empty grantResults, which Android delivers when the request is interrupted,
            // counts as not granted, and any single denial clears the flag too. On denial nothing
            // changes here, so the no-position panel set by ComprobarPermisos stays.
            boolean hayResultados = grantResults != null && grantResults.length != 0;
            // Si al menos un permiso se ha denegado, no habilitamos el uso de localización
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    hayResultados = false;
                    break;
                }
            }

            if (hayResultados) {
                // Comprobar si tenemos la localización habilitada
                ComprobarUbicacionHabilitada();
            }
        }
    }

}
