/*
 * Drives QR checkpoint scanning in two modes, chosen by the "resultadoqr" argument. With no code,
 * the start screen is shown, and the scan button checks location and camera permissions, GPS and
 * high-accuracy location mode before starting QRScanActivity with the stored coordinates and
 * finishing the host activity. With a code, the result screen shows a spinner while
 * CargarUbicacion gets a location fix through LocationFunctions and CargaResultadoQr sends the
 * code and coordinates to WebService.compruebaQR. It then posts one of four outcomes to the views.
 * The coordinates are static and shared by every instance, and each posted outcome clears them
 * together with the code.
 */
package com.peltario.appAstun.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.QRScanActivity;
import com.peltario.appAstun.activities.VisaQRActivity;
import com.peltario.appAstun.funciones.LocationFunctions;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaQRScan;

public class QRScanFragment extends Fragment {

    private LayoutInflater inflater;
    private TextView txtRecibir, txtCheckpoint, txtPuntos, txtFelicitaciones, txtIncorecto, txtError, txtCargando;
    private ImageView txtInfo;
    private Activity activity;
    private AppCompatButton btnScan;
    private static final int REQUEST_CAMERA = 1, REQUEST_LOCATION = 2;
    /**
     * Request code passed with the combined location and camera permission request.
     */
    private static final int PERMISSIONS_REQUEST = 2505;
    private MainApplication mainApplication;
    private ProgressBar qrCargando;
    /**
     * Static, so a fix taken by one instance is seen by the next. They are set from the location
     * callback thread and cleared on the UI thread; both null means no fix yet.
     */
    private static String latitud, longitud;
    /**
     * Scanned code waiting to be checked; CargaResultadoQr takes it and sets it to null, so it is
     * sent once.
     */
    private String resultadoQr = null;
    private ConstraintLayout layoutComienza, layoutResultado;
    private boolean yaCanjeado = false;

    /**
     * Packs the values into the arguments bundle. onCreateView reads the "resultadoqr" key to
     * choose between the start and result screens, and null selects the start screen.
     */
    public static QRScanFragment newInstance(boolean respuestaQR, boolean valido, String texto,
                                             String checkPoint, int puntos, String resultadoQr) {
        QRScanFragment fragment = new QRScanFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("respuestaQR", respuestaQR);
        bundle.putBoolean("valido", valido);
        bundle.putString("texto", texto);
        bundle.putString("checkPoint", checkPoint);
        bundle.putInt("puntos", puntos);
        bundle.putString("resultadoqr", resultadoQr);

        fragment.setArguments(bundle);
        return fragment;
    }



    /**
     * Starts a location fix as soon as the fragment is created. At this point resultadoQr is still
     * null, so an incoming fix leads to a check only once onCreateView has read the code.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApplication = (MainApplication) getActivity().getApplication();

        CargarUbicacion();

    }

    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View inf = inflater.inflate(R.layout.fragment_qr_scan, container, false);
        btnScan = inf.findViewById(R.id.btn_scan);
        txtRecibir = inf.findViewById(R.id.txt_recibir);
        txtCheckpoint = inf.findViewById(R.id.txt_checkpoint);
        txtPuntos = inf.findViewById(R.id.txt_puntos);
        txtFelicitaciones = inf.findViewById(R.id.txt_felicitaciones);
        txtIncorecto = inf.findViewById(R.id.txt_incorrecto);
        txtError = inf.findViewById(R.id.txt_error);
        txtInfo = inf.findViewById(R.id.txt_info);
        qrCargando = inf.findViewById(R.id.qr_cargando);
        txtCargando = inf.findViewById(R.id.txt_verificando);
        layoutComienza = inf.findViewById(R.id.layout_comienza);
        layoutResultado = inf.findViewById(R.id.layout_resultado);

        // Every result view starts hidden; the result branch below and the posted outcomes show
        // only the ones they need.
        txtCargando.setVisibility(View.GONE);
        qrCargando.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);
        txtIncorecto.setVisibility(View.GONE);
        layoutResultado.setVisibility(View.GONE);
        layoutComienza.setVisibility(View.VISIBLE);

        resultadoQr = getArguments().getString("resultadoqr");
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        btnScan.setBackground(getResources().getDrawable(R.drawable.ic_boton_scan));
        txtInfo.setBackground(getResources().getDrawable(R.drawable.ford_cabecera_qr));

        txtRecibir.setVisibility(View.GONE);
        txtCheckpoint.setVisibility(View.GONE);
        txtPuntos.setVisibility(View.GONE);
        txtFelicitaciones.setVisibility(View.GONE);

        // On the start screen the shared coordinates are cleared so an earlier fix is not reused;
        // the fix started in onCreate may set them again.
        if (resultadoQr == null) {
            longitud = null;
            latitud = null;
        }

        if (resultadoQr != null) {
            Log.wtf("prueba","resQR: "+ resultadoQr);
            layoutComienza.setVisibility(View.GONE);
            layoutResultado.setVisibility(View.VISIBLE);
            qrCargando.setVisibility(View.VISIBLE);
            txtCargando.setVisibility(View.VISIBLE);

            // With no fix yet, this starts another one; with a stored fix, it checks the code at
            // once. Two fixes may then reach CargaResultadoQr, which is why that method takes the
            // code under a lock.
            CargarUbicacion();
        }
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                ComprobarPermisos();
            }
        });
        return inf;
    }

    /**
     * Runs the checks in order: both permissions, then the GPS provider, then high-accuracy mode.
     * Only when all of them pass does the scanner start. Each failure gives its own prompt: a
     * permission request, a toast, or a dialog with a shortcut to the location settings.
     */
    private void ComprobarPermisos() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            // VisaQRActivity.lm is a LocationManager held by that activity; this asks only whether
            // its GPS provider is enabled.
            if (VisaQRActivity.lm.isProviderEnabled( LocationManager.GPS_PROVIDER  )) {
                if (getLocationMode(getContext()) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    // The coordinates go as extras holding whatever fix has arrived so far, which
                    // can still be null.
                    Intent scanIntent = new Intent(getActivity(), QRScanActivity.class);
                    scanIntent.putExtra("longitud", longitud);
                    scanIntent.putExtra("latitud", latitud);
                    getContext().startActivity(scanIntent);
                    // Finishing the host removes it from the back stack, so leaving the scanner
                    // does not come back to this screen.
                    getActivity().finish();


                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.qr_ubicacion_precision));
                    dialog.setPositiveButton(getString(R.string.qr_configuracion), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            // Opens the system location settings so the user can switch to high
                            // accuracy; nothing here re-checks when they return.
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });
                    dialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        }
                    });
                    dialog.show();

                }
            } else {
                Toast toast1 = Toast.makeText(mainApplication, getString(R.string.qr_activa_ubicacion), Toast.LENGTH_SHORT );
                toast1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                toast1.show();
            }

        } else {
            Toast.makeText(mainApplication, getString(R.string.qr_permisos), Toast.LENGTH_SHORT).show();
            // Both permissions are asked for in one request; the answer comes back to
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            ComprobarPermisos();
        }
    }

    /**
     * Starts a fix only when no coordinates are stored. With both coordinates and a pending code
     * it goes straight to the check; with coordinates but no code it does nothing.
     */
    private void CargarUbicacion() {

        Log.wtf("prueba","cargando ubicacion");
        if (latitud == null && longitud == null) {
            // LocationFunctions is built on a worker thread and reports through
            // onLocationReceived. A null location is ignored, so no check is started from it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new LocationFunctions() {
                        @Override
                        public void onLocationReceived(Location location) {
                            if(location != null) {
                                latitud = String.valueOf(location.getLatitude());
                                longitud = String.valueOf(location.getLongitude());
                                Log.wtf("prueba","lat: "+ latitud+", lng: "+ longitud);
                                // Each fix tries the check, and CargaResultadoQr sends nothing
                                // unless a code is waiting.
                                CargaResultadoQr();
                            }
                        }
                    }.getLocation(getActivity());
                }
            }).start();
        } else if (latitud != null && longitud != null && resultadoQr != null) {
            CargaResultadoQr();
        }
    }


    /**
     * Sends the code, the coordinates and MainApplication.idExperience on a background thread.
     * Nothing is sent unless the code and both coordinates are non-null, and a code is sent once:
     * the first call takes it. Every outcome posted to the UI hides the spinner and clears the code
     * and coordinates, so another check needs a new scan and a new location fix.
     */
    private void CargaResultadoQr() {

        new Thread(new Runnable() {
            public void run() {
                final String codigo;
                // The lock makes reading and clearing the code one step, so two threads reaching
                // here together cannot both send it.
                synchronized (QRScanFragment.this) {
                    codigo = latitud != null && longitud != null ? resultadoQr : null;
                    if (codigo != null) resultadoQr = null;
                }
                if (codigo != null) {
                    // Blocking call on this worker thread; a null result means no usable response
                    // and leads to the generic error below.
                    final RespuestaQRScan qr = WebService.compruebaQR(mainApplication.getLoginPersist().ticket,
                            mainApplication.getContactoPersist().id, codigo, String.valueOf(latitud), String.valueOf(longitud), MainApplication.idExperience);



                    if(qr!=null) {
                        // Error "0" means the service handled the request, but the scan can still
                        // be rejected, which valido decides.
                        if (qr.error.equals("0")) {
                            if (!qr.resultado.valido) {
                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            txtRecibir.setVisibility(View.GONE);
                                            txtCheckpoint.setVisibility(View.GONE);
                                            txtPuntos.setVisibility(View.GONE);
                                            txtFelicitaciones.setVisibility(View.GONE);
                                            txtIncorecto.setVisibility(View.VISIBLE);
                                            // The service's own text explains why the code was
                                            // rejected.
                                            txtError.setText(qr.resultado.texto);
                                            txtError.setVisibility(View.VISIBLE);
                                            qrCargando.setVisibility(View.GONE);
                                            txtCargando.setVisibility(View.GONE);
                                            longitud = null;
                                            latitud = null;
                                            resultadoQr = null;

                                        }
                                    });
                                }

                            } else {

                                if(getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            txtRecibir.setVisibility(View.VISIBLE);
                                            txtCheckpoint.setVisibility(View.VISIBLE);
                                            txtPuntos.setVisibility(View.VISIBLE);
                                            txtFelicitaciones.setVisibility(View.VISIBLE);
                                            txtIncorecto.setVisibility(View.GONE);
                                            txtError.setVisibility(View.GONE);
                                            // For example, puntos 20 shows as "20 puntos"; the
                                            // word is a literal here, not a string resource.
                                            txtPuntos.setText(qr.resultado.puntos + " puntos");
                                            txtCheckpoint.setText(qr.resultado.checkPoint);
                                            qrCargando.setVisibility(View.GONE);
                                            txtCargando.setVisibility(View.GONE);
                                            longitud = null;
                                            latitud = null;
                                            resultadoQr = null;
                                        }
                                    });
                                }

                            }
                        } else {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        txtRecibir.setVisibility(View.GONE);
                                        txtCheckpoint.setVisibility(View.GONE);
                                        txtPuntos.setVisibility(View.GONE);
                                        txtFelicitaciones.setVisibility(View.GONE);
                                        txtIncorecto.setVisibility(View.VISIBLE);
                                        txtError.setVisibility(View.VISIBLE);
                                        // When error is not "0", the service's mensajeError is
                                        // shown instead of the result text.
                                        txtError.setText(qr.mensajeError);
                                        qrCargando.setVisibility(View.GONE);
                                        txtCargando.setVisibility(View.GONE);
                                        longitud = null;
                                        latitud = null;
                                        resultadoQr = null;
                                    }
                                });
                            }
                        }
                    } else {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    txtRecibir.setVisibility(View.GONE);
                                    txtCheckpoint.setVisibility(View.GONE);
                                    txtPuntos.setVisibility(View.GONE);
                                    txtFelicitaciones.setVisibility(View.GONE);
                                    txtIncorecto.setVisibility(View.VISIBLE);
                                    txtError.setVisibility(View.VISIBLE);
                                    // No response at all gets the generic error string.
                                    txtError.setText(R.string.error_generico);
                                    qrCargando.setVisibility(View.GONE);
                                    txtCargando.setVisibility(View.GONE);
                                    longitud = null;
                                    latitud = null;
                                    resultadoQr = null;
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }





    /**
     * Reads the system location mode through the host activity's content resolver. A missing
     * setting returns 0, which equals LOCATION_MODE_OFF, so ComprobarPermisos treats it like any
     * mode below high accuracy and shows the settings dialog.
     */
    public int getLocationMode(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return locationMode;
    }

}
