/*
 * Loads the app's startup data behind a launch screen, then opens MainActivity. onCreate reads the
 * first-run flag, a card token from a view link and the type and id extras, then checks
 * permissions. Once they are granted, CargarInformacion logs in on a worker thread, fetches
 * configuration, enforces the minimum version, loads snow reports and starts the splash image and
 * carousel loads. Three flags, set by that thread, the image loader callbacks and a Timer, gate
 * checkAbrirMainActivity. It opens MainActivity, or on a first run only shows a Continue button.
 * The progress bar sums info and image progress.
 */
package com.peltario.appAstun.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {

    private static final boolean CARGAR_NOTIFICACIONES = true;
    private MainApplication mainApplication;

    private ImageView mSplashImg;
    private View mSplashCargando;
    private ProgressBar mSplashProgress;
    private CarouselView carouselSplash;

    /**
     * Set once the loaded splash image has been shown for SPLASH_SCREEN_DELAY, or at once when the
     * image is missing, fails or is cancelled; one of the three gates in checkAbrirMainActivity.
     */
    private boolean tiempoMinimoCumplido = false;
    /**
     * Set only by the worker thread in CargarInformacion, after every startup call has returned
     * without an exception.
     */
    private boolean informacionCargada = false;
    /**
     * Set when the splash image stage ends, whether the load succeeded, failed, was cancelled or
     * was skipped for lack of a URL.
     */
    private boolean splashCargado = false;
    /**
     * Progress of the startup calls: 0, then 10, then 20. It is added to progresoImagen (0 to
     * 100), so the bar's maximum is 120.
     */
    private int progresoInfo = 0;
    private int progresoImagen = 0;
    private static final int PERMISSIONS_REQUEST = 2549;
    /**
     * Milliseconds the splash image stays up after it finishes loading, before
     * tiempoMinimoCumplido is set.
     */
    private static final int SPLASH_SCREEN_DELAY = 3000;
    /**
     * Read from the launching intent's type and id extras in onCreate and forwarded to
     * MainActivity when it is opened.
     */
    private String intentType = null;
    private String intentId = null;
    private SharedPreferences prefs = null;
    /**
     * True only on the launch that first finds firstrunastun unset. On that launch the carousel
     * replaces the splash image, and MainActivity waits for the Continue button.
     */
    private boolean primeraEjecucion = false;
    private boolean cargado = false;
    private Button btnContinuar;

    // Variable donde se guarda el token obtenido al escanear un QR con un enlace externo
    private String tarjetaScanQr;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link delivered to an already running instance replaces tarjetaScanQr, which is read
        // only when the MainActivity intent is built.
        qrSkipassExterno(intent);
    }

    /**
     * Takes a card token from a view-action link. The fixed site prefix is removed and, when the
     * rest starts with kc?key=, that marker and every hyphen are removed too. Example: a rest of
     * kc?key=12-34-56 gives 123456. Any other link leaves tarjetaScanQr unchanged.
     */
    private void qrSkipassExterno(Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String internalUrl = data.toString();
            String path = internalUrl.replace("https://www.estacion-esqui.example/qr/", "");
            if (path.startsWith("kc?key=")) {
                tarjetaScanQr = path.replace("kc?key=", "");
                tarjetaScanQr = tarjetaScanQr.replace("-", "");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_splash);

        mainApplication = (MainApplication) getApplication();

        mSplashImg = (ImageView) findViewById(R.id.splash_img);
        mSplashCargando = findViewById(R.id.splash_cargando);
        mSplashProgress = (ProgressBar) findViewById(R.id.splash_progress);
        carouselSplash = (CarouselView) findViewById(R.id.splash_carousel);
        btnContinuar = (Button) findViewById(R.id.btn_continuar);

        // COMPROBAMOS SI HAY UN QR SKIPASS DESDE UN ENLACE EXTERNO //

        Intent intent = getIntent();
        qrSkipassExterno(intent);
        btnContinuar.setVisibility(View.GONE);

        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abrirMainActivity();
            }
        });

        prefs = getSharedPreferences("com.peltario.appAstun", Context.MODE_PRIVATE);
        // The key defaults to true, so this branch runs only before the write below. The write
        // uses commit, which stores synchronously, so the next launch already reads false.
        if (prefs.getBoolean("firstrunastun", true)) {

            Log.wtf("prueba", "primera ejecucion");
            primeraEjecucion = prefs.getBoolean("firstrunastun", true);
            prefs.edit().putBoolean("firstrunastun", false).commit();

        }

        carouselSplash.setVisibility(View.GONE);
        mSplashImg.setVisibility(View.GONE);
        mSplashCargando.setVisibility(View.VISIBLE);
        // 120 is 20 for the startup calls plus 100 for the splash image, matching the sum shown by
        // actualizarProgreso.
        mSplashProgress.setMax(120);
        mSplashProgress.setProgress(0);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            intentType = bundle.getString("type");
            intentId =  bundle.getString("id");
        }

        // Startup continues either directly from here when permissions are already held, or later
        // from onRequestPermissionsResult.
        ComprobarPermisos();
    }

    private void ComprobarPermisos() {
        // By Java precedence the location part reads (fine && coarse) || gpsSolicitado. Missing
        // location passes once location has been asked for before, while internet and network
        // state are always required.
        boolean permisosComprobados = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                && (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || mainApplication.getGpsSolicitado())
                ;

        if (permisosComprobados) {
            PermisosComprobados();
        } else {
            // Asks for all four even when some are already held; the answer comes back to
            // onRequestPermissionsResult with PERMISSIONS_REQUEST.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.INTERNET,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                    }, PERMISSIONS_REQUEST);

        }
    }

    private void PermisosComprobados() {
        CargarInformacion();
    }

    /**
     * Parses the weekday and weekend grouped snow reports into MainApplication. Both calls share
     * one try, so a failure on the first leaves the weekend report unloaded. The exception is
     * printed and not rethrown, so startup goes on without the reports.
     */
    private void cargaParteNieve(String parteNieveUrl, String parteNieveUrlFinDeSemana) {
        try {
            mainApplication.parteNieveAgrupado = ParteNieveAgrupado.parse(ParteNieveAgrupado.getXml(parteNieveUrl));
            mainApplication.parteNieveAgrupadoFinde = ParteNieveAgrupado.parse(ParteNieveAgrupado.getXml(parteNieveUrlFinDeSemana));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * MÉTODO: CargarInformación
     * Carga de los datos necesarios para la aplicación
     */
    private void CargarInformacion() {

        // All of the steps below run off the UI thread because they make network calls; every
        // failure path opens the error screen and finishes the splash.
        new Thread(new Runnable() {
            public void run() {

                try {

                    // Comprobamos conexión a internet //

                    if (!Funciones.checkConexionInternet (SplashActivity.this)) {

                        Funciones.abrirActivityError(SplashActivity.this, getString(R.string.error_no_conex_no_datos));
                        SplashActivity.this.finish();
                        return;
                    }

                    // Login a nuestra aplicación //

                    if (!Funciones.loginAppWS(mainApplication)) {
                        Funciones.abrirActivityError(SplashActivity.this, getString(R.string.error_generico));
                        SplashActivity.this.finish();
                        return;
                    }

                    // Obtenemos la configuración del fichero que viene de servidor
                    RespuestaConfiguracion respuestaConfiguracionWS = WebService.getConfiguracion(mainApplication.getLoginPersist().ticket);
                    // MainApplication keeps a deep copy of the result; the original response
                    // object is still used further down for rutaSplash.
                    mainApplication.resultadoConfiguracion = Funciones.deepClone(respuestaConfiguracionWS.resultado);

                    if (mainApplication.resultadoConfiguracion.versionAndroid != null) {

                        // A non-numeric versionMinima throws here and ends in the outer catch as a
                        // generic error. Example: versionMinima 15 with app version 14 opens the
                        // mandatory-update error and finishes.
                        int version = Integer.parseInt(mainApplication.resultadoConfiguracion.versionAndroid.versionMinima);
                        if (version > mainApplication.getAppVersionInt()) {
                            Funciones.abrirActivityError(SplashActivity.this, getString(R.string.actualizacion_obligatoria));
                            SplashActivity.this.finish();
                            return;
                        }
                    }



                    //  Cargamos el parte de nieve obtenido de la Web Service //

                    cargaParteNieve(mainApplication.resultadoConfiguracion.parteNieveAgrupadoUrl, mainApplication.resultadoConfiguracion.parteNieveFinDeSemanaAgrupadoUrl);
                    // The snow reports count as the first 10 of the 20 startup points.
                    progresoInfo = 10;
                    actualizarProgreso();
                    // Fetches the configuration a second time on its own thread to fill the
                    // carousel; that load sets none of the three flags.
                    cargaCarouselSplash();

                    // Starts the splash image stage; its callbacks, or its immediate fallback
                    // paths, set splashCargado and tiempoMinimoCumplido.
                    cargarSplash(respuestaConfiguracionWS.resultado.rutaSplash);
                    mainApplication.establecerDispositivoFirebase();



                    progresoInfo = 20;
                    actualizarProgreso();
                    mainApplication.establecerDispositivoUbicacionAsync(1, null);
                    mainApplication.establecerBeneficiosSinLeer();
                    // Hemos cargado toda la información necesaria
                    informacionCargada = true;
                    // The only place informacionCargada is set, so an exception in any step above
                    // means the automatic path never opens MainActivity.
                    checkAbrirMainActivity();
                } catch (Exception ex) {
                    // Any exception, such as a null configuration response, ends on the generic
                    // error screen and finishes this activity.
                    ex.printStackTrace();
                    Log.wtf("prueba","ex: "+ex);
                    Funciones.abrirActivityError(SplashActivity.this, getString(R.string.error_generico));
                    SplashActivity.this.finish();
                }
            }
        }).start();
    }

    /**
     * Fills the first-run carousel from the configuration's rutasSplashPriveraVez list. The fetch
     * runs on a worker thread, and the view is set up on the UI thread. The carousel is set up
     * only when the response error code equals "0". A null response opens the error screen without
     * finishing this activity.
     */
    private void cargaCarouselSplash() {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        final RespuestaConfiguracion conf = WebService.getConfiguracion(mainApplication.getLoginPersist().ticket);
                        if (conf != null) {
                            if (conf.error.equals("0")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        carouselSplash.setViewListener(new ViewListener() {
                                            @Override
                                            public View setViewForPosition(int position) {
                                                // Each page inflates its own layout. The page count
                                                // set below is the list size, so position indexes
                                                // the list directly.
                                                View carouselImg = getLayoutInflater().inflate(R.layout.carousel_view, null);
                                                final ImageView imgCarousel = (ImageView) carouselImg.findViewById(R.id.img_carousel);
                                                final Button button = (Button) carouselImg.findViewById(R.id.btn_carousel);
                                                if (!Funciones.stringNullOrEmpty(conf.resultado.rutasSplashPriveraVez.get(position))) {
                                                    try {
                                                        ImageLoader imageLoader = ImageLoader.getInstance();
                                                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                                .imageScaleType(ImageScaleType.EXACTLY)
                                                                .cacheInMemory(true)
                                                                .cacheOnDisk(true)
                                                                .considerExifParams(true)
                                                                .build();

                                                        imageLoader.displayImage(conf.resultado.rutasSplashPriveraVez.get(position),
                                                                imgCarousel,
                                                                options,
                                                                new ImageLoadingListener() {
                                                                    @Override
                                                                    public void onLoadingCancelled(String imageUri, View view) {
                                                                    }

                                                                    @Override
                                                                    public void onLoadingFailed(String imageUri, View view,
                                                                                                FailReason failReason) {
                                                                    }

                                                                    @Override
                                                                    public void onLoadingComplete(String imageUri, View view,
                                                                                                  Bitmap loadedImage) {
                                                                        imgCarousel.setImageBitmap(loadedImage);
                                                                        // The first carousel image to finish loading also
                                                                        // hides the loading view.
                                                                        mSplashCargando.setVisibility(View.GONE);
                                                                    }

                                                                    @Override
                                                                    public void onLoadingStarted(String imageUri, View view) {

                                                                    }
                                                                },
                                                                new ImageLoadingProgressListener() {
                                                                    @Override
                                                                    public void onProgressUpdate(String imageUri, View view, int current,
                                                                                                 int total) {

                                                                    }
                                                                });
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                } else {
                                                    // An empty or null entry hides the whole carousel,
                                                    // not just that page.
                                                    carouselSplash.setVisibility(View.GONE);
                                                }

                                                // The per-page button is hidden on every page of
                                                // this screen.
                                                button.setVisibility(View.GONE);
                                                return carouselImg;
                                            }
                                        });
                                        // Pages advance every 5000 ms.
                                        carouselSplash.setSlideInterval(5000);
                                        carouselSplash.setPageCount(conf.resultado.rutasSplashPriveraVez.size());
                                    }


                                });

                            }
                        } else {
                            Funciones.abrirActivityError(SplashActivity.this, getString(R.string.error_generico));
                        }

                    }
                }
        ).start();
    }

    /**
     * MÉTODO: CargarSplash
     * Cargamos la imagen que hay en Splash
     *
     * @param rutaSplash Contiene la url donde tenemos almacenada la imagen del splash
     */
    private void cargarSplash(String rutaSplash) {
        // Called on the worker thread, so visibility changes are posted to the UI thread.
        // Returning users see the single splash image, and first-run users see the carousel.
        if (primeraEjecucion == false) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSplashImg.setVisibility(View.VISIBLE);
                    carouselSplash.setVisibility(View.INVISIBLE);

                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSplashImg.setVisibility(View.INVISIBLE);
                    carouselSplash.setVisibility(View.VISIBLE);

                }
            });
        }

        String rutaSplashGuardado = mainApplication.getRutaSplashGuardado();
        // When the URL has changed, the old image is removed from the disk cache and the new URL
        // is stored, so only the current splash stays cached.
        if (!Funciones.equals(rutaSplash, rutaSplashGuardado)) {
            try {
                DiskCacheUtils.removeFromCache(rutaSplashGuardado, ImageLoader.getInstance().getDiskCache()); // Borramos la imagen de splash anterior para que no se quede en caché.
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mainApplication.setRutaSplashGuardado(rutaSplash);
        }


        if (!Funciones.stringNullOrEmpty(rutaSplash)) {

            try {
                

                ImageLoader imageLoader = ImageLoader.getInstance();
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();

                // Each outcome below ends with splashCargado set and a call to
                // checkAbrirMainActivity, so a missing or broken image cannot hold up startup.
                imageLoader.displayImage(rutaSplash,
                        mSplashImg,
                        options,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                // Cancellation counts as finished and skips the minimum display
                                // time, like a failure.
                                progresoImagen = 100;
                                actualizarProgreso();
                                tiempoMinimoCumplido = true;
                                splashCargado = true;
                                checkAbrirMainActivity();
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                progresoImagen = 100;
                                actualizarProgreso();
                                tiempoMinimoCumplido = true;
                                splashCargado = true;
                                checkAbrirMainActivity();
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view,
                                                          final Bitmap loadedImage) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSplashCargando.setVisibility(View.GONE);
                                        mSplashImg.setImageBitmap(loadedImage);

                                    }
                                });

                                // Only a successful load applies the minimum display time, counted
                                // from load completion. tiempoMinimoCumplido turns true
                                // SPLASH_SCREEN_DELAY ms later on the Timer's own thread.
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        tiempoMinimoCumplido = true;
                                        checkAbrirMainActivity();
                                    }
                                };

                                Timer timer = new Timer();
                                timer.schedule(timerTask, SPLASH_SCREEN_DELAY);

                                // On this path tiempoMinimoCumplido is set only by the timer task
                                // above, so that task's later call is the one that passes the time
                                // gate.
                                splashCargado = true;
                                checkAbrirMainActivity();
                            }

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }
                        },
                        new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current,
                                                         int total) {
                                // Integer percent of bytes received. Example: 512 of 2048 gives
                                // 25, which with progresoInfo at 10 shows 35 of 120.
                                progresoImagen = current * 100 / total;
                                actualizarProgreso();
                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                progresoImagen = 100;
                actualizarProgreso();
                tiempoMinimoCumplido = true;
                splashCargado = true;
                checkAbrirMainActivity();
            }
        } else {
            // With no splash URL, the image stage is marked complete at once and the minimum
            // display time is skipped.
            progresoImagen = 100;
            actualizarProgreso();
            tiempoMinimoCumplido = true;
            splashCargado = true;
            checkAbrirMainActivity();

        }
    }

    /**
     * May be called several times and from different threads, one at a time. Nothing happens until
     * all three flags are true, and MainActivity is opened once, while this activity is not yet
     * finishing. On the first run it only shows the Continue button, and the button opens
     * MainActivity.
     */
    private synchronized void checkAbrirMainActivity() {

        // On a first run only the button is revealed. Its click handler calls abrirMainActivity,
        // which does not recheck the flags.
        if (primeraEjecucion == true) {
            if (tiempoMinimoCumplido && informacionCargada && splashCargado) {
                // Mostramos el botón para continuar //
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnContinuar.setVisibility(View.VISIBLE);
                    }
                });}
        } else {
            // The isFinishing check stops a second start once an earlier call has already called
            // finish.
            if (tiempoMinimoCumplido && informacionCargada && splashCargado && !isFinishing()) {
                // Abrimos la activity principal //
                Intent mainActivity = new Intent().setClass(
                        SplashActivity.this, MainActivity.class);


                // intentId is forwarded only together with a non-empty intentType.
                if (!Funciones.stringNullOrEmpty(intentType)) {
                    mainActivity.putExtra("intentType", intentType);
                    if (intentId != null) {
                        mainActivity.putExtra("intentId", intentId);
                    }
                }
                if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
                    mainActivity.putExtra("tarjetaScanQr", tarjetaScanQr);
                }

                // If MainActivity is already in the task, the activities above it are cleared
                // rather than a new copy being stacked on top.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainActivity);

                // Terminamos esta activity ya que no la necesitaremos mas //
                finish();
                finish();
            }
        }
    }

    /**
     * Builds the same intent as checkAbrirMainActivity, with the same extras and flag, but checks
     * neither the three flags nor isFinishing.
     */
    private void abrirMainActivity() {
        // Abrimos la activity principal //
        Intent mainActivity = new Intent().setClass(
                SplashActivity.this, MainActivity.class);


        if (!Funciones.stringNullOrEmpty(intentType)) {
            mainActivity.putExtra("intentType", intentType);
            if (intentId != null) {
                mainActivity.putExtra("intentId", intentId);
            }
        }
        if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
            mainActivity.putExtra("tarjetaScanQr", tarjetaScanQr);
        }

        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);

        // Terminamos esta activity ya que no la necesitaremos mas //
        finish();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,

                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Si se cancela la solicitud el vector de resultados está vacío.
                boolean granted = grantResults != null && grantResults.length != 0;

                // granted starts true only when results exist. The loop turns it false on any
                // denial other than location.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // Location denials are skipped, so the app can start without location
                        // access.
                        if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            continue; // No es obligatorio que nos concedan la ubicación.
                        }
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    // Recording the request lets ComprobarPermisos pass on later launches even
                    // when location stays denied.
                    mainApplication.setGpsSolicitado(true);
                    // Permisos concedidos, entramos en la app
                    PermisosComprobados();

                } else {
                    // A denial of internet or network state, or an empty result, ends here with
                    // the error screen.
                    Funciones.abrirActivityError(this, getString(R.string.error_permisos));
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Can be called from the worker, image loader and timer threads because the update is posted
     * to the UI thread. The bar shows the sum of both progress values.
     */
    private void actualizarProgreso() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSplashProgress.setProgress(progresoInfo + progresoImagen);
            }
        });
    }
}
