/*
 * Sets up Firebase and the image loader when the process starts, and holds state shared across the
 * whole app: login result, contact, configuration, snow reports, cart and unread count. Login and
 * contact objects are saved with Java serialization to private files and lazily reloaded into
 * in-memory caches. Small values such as the device id, the GPS-asked flag and the saved splash
 * path live in one private preferences file. The Firebase token arrives asynchronously after
 * onCreate. The device, location and unread-benefit calls read the token field as it stands, so
 * they send null if the listener has not yet succeeded.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.peltario.appAstun.activities.SplashActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.funciones.LocationFunctions;
import com.peltario.appAstun.objects.Carrito;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaBeneficiosSinLeer;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 * A MultiDexApplication subclass, so one instance lives for the whole process and activities reach
 * it through their application context.
 */
public class MainApplication extends MultiDexApplication {
    /**
     * Every preference getter and setter here, and onCreate, opens this same private preferences
     * file.
     */
    private static final String SHAREDPREFERENCE_FILENAME = "preferencesFile.dat";
    private static final String SHAREDPREFERENCE_DEVICEID = "DeviceId";
    private static final String SHAREDPREFERENCE_GPSSOLICITADO = "GpsSolicitado";
    /**
     * Private internal-storage files holding the serialized login result and contact, written and
     * read only through setObjectPersist and getObjectPersist.
     */
    private static final String APPDATA_LOGININFO = "dataLogin.tmp";
    private static final String APPDATA_LOGINCONTACTO = "dataLoginContacto.tmp";
    private static final String SHAREDPREFERENCE_RUTASPLASHGUARDADO = "rutaSplashGuardado";

    public static final String FIREBASE_TIPO = "Android";


    /**
     * Loaded from preferences in onCreate, defaulting to true. Nothing in this class writes them
     * back. permisoLocalizacion gates establecerDispositivoUbicacion.
     */
    public static boolean permisoLocalizacion = false;
    public static boolean permisoNotificaciones = false;

    /**
     * Static, so every activity shares one cart for the life of the process; it is not persisted
     * and starts empty in a new process.
     */
    public static Carrito carrito = new Carrito();

    public static int grillaFocusedItem = -1;

    public static int idExperience = 2;

    /**
     * Null until the instance-id task succeeds, and stays null if the task fails.
     */
    private String token;

    /**
     * Caches for the persisted objects; null means not loaded yet, and the getters then retry the
     * file.
     */
    private RespuestaLogin.Resultado resultadoLogin = null;
    private Contacto contacto = null;
    /**
     * checkIfReload treats this being null, or its grillaActiva being null, as lost app state.
     */
    public RespuestaConfiguracion.Resultado resultadoConfiguracion;

    public ParteNieve parteNieve;
    public ParteNieveAgrupado parteNieveAgrupado;
    public ParteNieveAgrupado parteNieveAgrupadoFinde;

    /**
     * Written by establecerBeneficiosSinLeer, which the Async variant runs on a background thread.
     */
    public int notificacionesSinLeer = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase must be initialized before FirebaseInstanceId.getInstance() is used further
        // down.
        FirebaseApp.initializeApp(this);

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).diskCacheExtraOptions(3000, 3000, null).build();
        ImageLoader.getInstance().init(config);

        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);

        // Missing keys, as on first run, fall back to true, so both permissions start enabled.
        permisoLocalizacion = settings.getBoolean("permisoLocalizacion", true);
        permisoNotificaciones = settings.getBoolean("permisoNotificaciones", true);

        // Se lanza la consulta del token, pero se puede tardar en completar.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure the token field keeps its previous value, null on a fresh start.
                if (!task.isSuccessful()) {
                    Log.w("FCMLog", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                token = task.getResult().getToken();
            }
        });
    }


    /**
     * If configuration is missing, sends the caller to SplashActivity, clearing activities above
     * it, and finishes the caller. The true result tells the caller to stop its own setup, since
     * it is already finishing.
     */
    public boolean reloadIdNeeded(Activity activity) {
        boolean componentesAplicacionNulos = checkIfReload();

        if (componentesAplicacionNulos) {
            Intent intent = new Intent(activity, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }

        return componentesAplicacionNulos;
    }

    public boolean checkIfReload() {
        return resultadoConfiguracion == null || resultadoConfiguracion.grillaActiva == null;
    }


    public String getRutaSplashGuardado() {
        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);
        return settings.getString(SHAREDPREFERENCE_RUTASPLASHGUARDADO, null);
    }

    public void setRutaSplashGuardado(String valor) {
        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SHAREDPREFERENCE_RUTASPLASHGUARDADO, valor);
        // commit writes synchronously and blocks until the value is on disk.
        editor.commit();
    }

    public Boolean getGpsSolicitado() {
        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);
        return settings.getBoolean(SHAREDPREFERENCE_GPSSOLICITADO, false);
    }

    public void setGpsSolicitado(Boolean valor) {
        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SHAREDPREFERENCE_GPSSOLICITADO, valor);
        editor.commit();
    }

    /**
     * Resolves the id in order: stored preference, then hardware id, then a random UUID with a
     * "gen-" prefix. The chosen value is stored only when the preference was empty, so later calls
     * return the same id.
     */
    public String getDeviceId_2() {
        String result = null;

        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCE_FILENAME, MODE_PRIVATE);

        result = settings.getString(SHAREDPREFERENCE_DEVICEID, null);

        if (Funciones.stringNullOrEmpty(result)) {
            result = Funciones.getHardwareDeviceId(getApplicationContext());

            if (Funciones.stringNullOrEmpty(result)) {
                result = "gen-" + UUID.randomUUID().toString();
            }

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(SHAREDPREFERENCE_DEVICEID, result);
            editor.commit();
        }

        return result;
    }

    /**
     * Writes the file first and updates the cache only on success. Passing null deletes the file.
     * If no file existed, deleteFile returns false and the cached login is kept.
     */
    public boolean setLoginPersist(RespuestaLogin.Resultado valor) {
        boolean exito = setObjectPersist(APPDATA_LOGININFO, valor);

        if (exito) {
            resultadoLogin = valor;
        }

        return exito;
    }

    /**
     * A failed or missing read leaves the cache null, so the next call tries the file again. A
     * wrong stored type throws ClassCastException, which is caught here.
     */
    public RespuestaLogin.Resultado getLoginPersist() {
        if (resultadoLogin == null) {
            try {
                Object object = getObjectPersist(APPDATA_LOGININFO);

                if (object != null) {
                    resultadoLogin = (RespuestaLogin.Resultado) object;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return resultadoLogin;
    }

    /**
     * Unlike setLoginPersist, this also starts device registration on a background thread, even
     * when the write failed.
     */
    public boolean setContactoPersist(Contacto valor) {
        boolean exito = setObjectPersist(APPDATA_LOGINCONTACTO, valor);

        if (exito) {
            contacto = valor;
        }

        // Se envía asincronamente a webservice
        establecerDispositivoFirebaseAsync();

        return exito;
    }

    public Contacto getContactoPersist() {
        if (contacto == null) {
            try {
                Object object = getObjectPersist(APPDATA_LOGINCONTACTO);

                if (object != null) {
                    contacto = (Contacto) object;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return contacto;
    }

    /**
     * For null input, returns deleteFile's result, which is false when the file did not exist. Any
     * exception during writing yields false.
     */
    private boolean setObjectPersist(String nombreFichero, Object valor) {
        try {
            if (valor == null) {
                return deleteFile(nombreFichero);
            } else {

                FileOutputStream fos = openFileOutput(nombreFichero, MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(valor);
                oos.flush();
                oos.close();
                fos.close();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any failure, including FileNotFoundException before the first save, is logged and reported
     * as null.
     */
    private Object getObjectPersist(String nombreFichero) {

        try {
            FileInputStream fis = openFileInput(nombreFichero);
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object result = ois.readObject();
            ois.close();
            fis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }



    public String getAndroidVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getAppVersion() {
        // If getAppVersionInt returns null, String.valueOf(Object) yields the text "null".
        return String.valueOf(getAppVersionInt());
    }

    public Integer getAppVersionInt() {
        Integer result = null;

        try {
            PackageInfo pInfo = getBaseContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            result = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Calls the web service on the calling thread, so use the Async variant from the UI. It needs
     * a logged-in user with a non-empty ticket. The contact id and token may be null.
     */
    public void establecerDispositivoFirebase()
    {
        RespuestaLogin.Resultado usuario = getLoginPersist();

        if (usuario == null || Funciones.stringNullOrEmpty(usuario.ticket)) {
            return;
        }

        Contacto contacto = getContactoPersist();
        Integer idContacto = contacto == null ? null : contacto.id;

        String deviceId = getDeviceId_2();

        // The device id comes from getDeviceId_2, which may create and store one on this call.
        WebService.dispositivoEstablece(usuario.ticket, idContacto, deviceId, token, MainApplication.FIREBASE_TIPO, Funciones.getDeviceName(), getAndroidVersion(), getAppVersion());
    }

    public void establecerDispositivoFirebaseAsync()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                establecerDispositivoFirebase();
            }
        }).start();
    }

    /**
     * Does nothing unless permisoLocalizacion is set. Login and contact are read when the location
     * arrives, not when this is called, so a logout in between drops the upload.
     */
    public void establecerDispositivoUbicacion(final Integer tipo, final String datos)
    {
        if (permisoLocalizacion)
        {
            LocationFunctions locFunct = new LocationFunctions() {
                @Override
                public void onLocationReceived(final Location location) {
                    // No location fix means nothing is sent.
                    if (location == null)
                    {
                        return;
                    }

                    RespuestaLogin.Resultado usuario = getLoginPersist();

                    if (usuario == null || Funciones.stringNullOrEmpty(usuario.ticket)) {
                        return;
                    }

                    final String ticket = usuario.ticket;

                    Contacto contacto = getContactoPersist();
                    final Integer idContacto = contacto == null ? null : contacto.id;

                    // The upload runs on its own thread, because the callback may be on the main
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WebService.insertarUbicacion(ticket, token, idContacto, tipo, location.getLatitude(), location.getLongitude(), location.getAltitude(), (double)location.getAccuracy(), datos);
                        }
                    }).start();
                }
            };

            locFunct.getLocation(getApplicationContext());
        }
    }

    /**
     * Runs the whole request on a new thread, including the permission check and the getLocation
     * call.
     */
    public void establecerDispositivoUbicacionAsync(final Integer tipo, final String datos)
    {
        // Se envía asincronamente a webservice
        new Thread(new Runnable() {
            @Override
            public void run() {
                establecerDispositivoUbicacion(tipo, datos);
            }
        }).start();
    }

    /**
     * Reads the resultadoLogin field directly instead of calling getLoginPersist, so it returns
     * early until login has been loaded into memory, even if the login file exists.
     */
    public void establecerBeneficiosSinLeer()
    {
        if (resultadoLogin == null || Funciones.stringNullOrEmpty(resultadoLogin.ticket)) {
            return;
        }

        final String ticket = resultadoLogin.ticket;

        Contacto contacto = getContactoPersist();
        final Integer idContacto = contacto == null ? null : contacto.id;

        RespuestaBeneficiosSinLeer respuestaBeneficiosSinLeer = WebService.beneficiosSinLeer(ticket, token, idContacto);

        // An error code of "0" marks success. A null resultado leaves the previous count in place.
        if (respuestaBeneficiosSinLeer != null && respuestaBeneficiosSinLeer.error.equals("0")){
            if (respuestaBeneficiosSinLeer.resultado != null)
            {
                this.notificacionesSinLeer = respuestaBeneficiosSinLeer.resultado.sinLeer;
            }
        }
    }

    /**
     * Runs the blocking web-service call off the calling thread. notificacionesSinLeer changes
     * later, with no callback to announce it.
     */
    public void establecerBeneficiosSinLeerAsync()
    {
        // Se envía asincronamente a webservice
        new Thread(new Runnable() {
            @Override
            public void run() {
                establecerBeneficiosSinLeer();
            }
        }).start();
    }
}
