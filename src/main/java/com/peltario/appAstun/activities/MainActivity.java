/*
 * Builds the app's home screen and sends the user on to the other screens. onCreate starts two
 * background threads: one fills the application's cart with the contact's linked cards, the other
 * stores the static page list in the shared static respuestaPaginas. It then fills the snow report
 * summary from data the application already holds, enables or dims each tile according to the
 * server configuration, and wires each tile to an activity, an external browser or
 * seleccionaPagina. Finally it forwards notification, benefit or QR-card launch extras to their
 * own screens. A back press only exits the app if it is repeated within three seconds.
 */
package com.peltario.appAstun.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.AppRater;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;
import com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas;
import com.peltario.appAstun.webservice.model.RespuestaPaginas;

import java.io.InputStream;
import java.net.URL;

public class MainActivity extends BaseActivity {

    private static final boolean SHOW_APP_RATER = true;

    private static final String PREFS_NAME = "preferencias";
    /**
     * These two values are compared against the "intentType" launch extra at the end of onCreate
     * to choose which screen to open on top of this one.
     */
    private static final String INTENT_TYPE_NOTIFICACIONES = "notificacion";
    private static final String INTENT_TYPE_BENEFICIOS = "beneficio";

    private Toolbar mToolbar;
    private View mVwContainer;
    private Pie mPie;

    private ImageButton btnSkipassIbercaja;
    private ImageButton btnAbono;
    private FloatingActionButton btnEmergencias;
    private ImageButton btnMultimedia;
    private ImageButton btnMapaPistas;
    private ImageButton btnWebcam;
    private ImageButton btnCircuitos;
    private ImageButton btnLagos;
    private ImageButton btnComoLlegar;
    private ImageButton btnRedesSociales;
    private ImageButton btnParking;
    private ImageButton btnIbones;
    private ImageButton btnAlojamientos;
    private ImageButton btnMoleta;
    private ImageButton btnPatrocinadores;
    private ImageButton btnSnowtracks;
    private ImageButton btnNormasCovid;
    private ImageButton btnBanner;
    private CardView cardMeteoResumen;
    private TextView txtEstado;
    private TextView txtFecha;
    private TextView txtTMax;
    private TextView txtTMin;
    private View vwMeteo;
    private TextView txtKm;
    private ConstraintLayout meteoLayout;

    private RecyclerView recyclerWebcams;
    private LinearLayoutManager layoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL, false);

    private ImageButton imgBtnQr;
    private boolean snowtracksActivo;
    private ImageView imgBanner;

    private String tarjetaScanQr;

    private boolean tiendaActiva;
    private boolean beneficiosActivo;

    private MainApplication mainApplication;

    /**
     * This field is written by the background thread in onCreate and read by seleccionaPagina from
     * any screen. It stays null until the request completes, and each new MainActivity replaces
     * it.
     */
    public static RespuestaPaginas respuestaPaginas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the fade animations for the transition into this screen, just before the layout is
        // inflated.
        this.overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_main);

        btnEmergencias = (FloatingActionButton) findViewById(R.id.btn_emergencias);

        mainApplication = (MainApplication) this.getApplication();
        // The loop below only appends cards, so this emptiness check is what stops a recreated
        // activity from adding the same linked cards a second time.
        if(mainApplication.carrito.tarjetas.isEmpty()) {
            // Obtenemos las tarjetas vinculadas.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Cards are requested only when both the contact and the login are persisted,
                    // because the ticket and the contact id are both needed for the call.
                    // Otherwise the cart is left empty.
                    if (mainApplication != null && mainApplication.getContactoPersist() != null && mainApplication.getLoginPersist() != null) {
                        RespuestaContactoTarjetas respuestaContactoTarjetas = WebService.getContactoTarjetas(mainApplication.getLoginPersist().ticket, mainApplication.getContactoPersist().id);
                        // A null response, a null result or an empty card list leaves the cart
                        // unchanged.
                        if (respuestaContactoTarjetas != null && respuestaContactoTarjetas.resultado != null && respuestaContactoTarjetas.resultado.tarjetas.size() != 0) {

                            for (int i = 0; i < respuestaContactoTarjetas.resultado.tarjetas.size(); i++) {
                                // Cargamos en el carrito todas las tarjetas vinculadas al contacto.
                                TarjetasCarrito tarjetasCarrito = new TarjetasCarrito(respuestaContactoTarjetas.resultado.tarjetas.get(i).numero, respuestaContactoTarjetas.resultado.tarjetas.get(i).alias);
                                mainApplication.carrito.tarjetas.add(tarjetasCarrito);
                            }

                        }
                    }

                }
            }).start();

        }

        // When this returns true, the rest of the setup is skipped. No views are bound and no
        // listeners are set, although the card thread above has already been started.
        if (mainApplication.reloadIdNeeded(this))
            return;
        // This is captured once as a local so that the click lambdas below, such as the circuit
        // and banner URLs, read this same configuration snapshot.
        RespuestaConfiguracion.Resultado resultadoConfig = mainApplication.resultadoConfiguracion;

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnAtrasVisibility(View.INVISIBLE);

        mPie = Pie.getPie(this);

        mVwContainer = findViewById(R.id.container);
        recyclerWebcams = (RecyclerView) findViewById(R.id.recycler_webcams);
        imgBtnQr = (ImageButton) findViewById(R.id.img_btn_qr);
        imgBanner = (ImageView) findViewById(R.id.img_banner);
        // The banner starts invisible. It is only shown further down, when the QR button is
        // disabled and the banner takes its place.
        imgBanner.setVisibility(View.INVISIBLE);
        // Grid slots are named by row number and side. The tile each slot holds is decided only by
        // this id mapping, so moving a tile means changing the id here.
        btnLagos = (ImageButton) findViewById(R.id.btn_0_izq);
        btnIbones = (ImageButton) findViewById(R.id.btn_0_der);
        btnMoleta = (ImageButton) findViewById(R.id.btn_1_izq);
        btnMultimedia = (ImageButton) findViewById(R.id.btn_1_der);
        btnWebcam = (ImageButton) findViewById(R.id.btn_2_izq);
        btnMapaPistas = (ImageButton) findViewById(R.id.btn_2_der);
        btnBanner = (ImageButton) findViewById(R.id.btn_banner);
        btnComoLlegar = (ImageButton) findViewById(R.id.btn_3_izq);
        btnPatrocinadores = (ImageButton) findViewById(R.id.btn_3_der);
        btnRedesSociales = (ImageButton) findViewById(R.id.btn_4_izq);
        btnSnowtracks = (ImageButton) findViewById(R.id.btn_4_der);
        btnParking = (ImageButton) findViewById(R.id.btn_5_izq);
        btnAlojamientos = (ImageButton) findViewById(R.id.btn_5_der);
        btnSkipassIbercaja = (ImageButton) findViewById(R.id.btn_6_izq);
        btnCircuitos = (ImageButton) findViewById(R.id.btn_6_der);
        btnAbono = (ImageButton) findViewById(R.id.btn_7_izq);
        btnNormasCovid = (ImageButton) findViewById(R.id.btn_7_der);
        // These eight tiles are hidden outright. Their enabled state, background and listener are
        // still set below, but they take no space and cannot be tapped.
        btnBanner.setVisibility(View.GONE);
        btnSnowtracks.setVisibility(View.GONE);
        btnParking.setVisibility(View.GONE);
        btnAlojamientos.setVisibility(View.GONE);
        btnSkipassIbercaja.setVisibility(View.GONE);
        btnCircuitos.setVisibility(View.GONE);
        btnAbono.setVisibility(View.GONE);
        btnNormasCovid.setVisibility(View.GONE);
        cardMeteoResumen = (CardView) findViewById(R.id.card_meteo_resumen);
        meteoLayout = (ConstraintLayout) findViewById(R.id.meteo_layout);
        txtEstado = (TextView) findViewById(R.id.txt_estado);
        txtFecha = (TextView) findViewById(R.id.txt_fecha);
        txtTMax = (TextView) findViewById(R.id.txt_max);
        txtTMin = (TextView) findViewById(R.id.txt_min);
        vwMeteo = findViewById(R.id.vw_meteo);
        txtKm = (TextView) findViewById(R.id.txt_km);

        // Obtener las paginas de la aplicación
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes into the static field used by seleccionaPagina. Until this
                // thread finishes, the page tiles silently do nothing.
                respuestaPaginas = WebService.getPaginas(mainApplication.getLoginPersist().ticket, mainApplication.getLoginPersist().usuarioId);
            }
        }).start();

        // Resumen del parte de nieve
        if(mainApplication.resultadoConfiguracion.parteNieveAgrupadoActivo){
            if(mainApplication.parteNieveAgrupado!=null) {
                txtEstado.setText(mainApplication.parteNieveAgrupado.getEstadoEstacion());
                // Any state text that differs from the localized "open" string switches the label
                // to the closed background, so the server text must match that resource exactly.
                if(!mainApplication.parteNieveAgrupado.getEstadoEstacion().equals(getString(R.string.estacion_abierta))){
                    txtEstado.setBackground(getResources().getDrawable(R.drawable.estacion_cerada));
                }
                // For part id "2" the forecast date is shown; for any other id the report date is
                // shown.
                if(mainApplication.parteNieveAgrupado.getIdParte().equals("2")){
                    txtFecha.setText(WebService.dateToMeteoString(mainApplication.parteNieveAgrupado.getFechaprevision()));
                }else{
                    txtFecha.setText(WebService.dateToMeteoString(mainApplication.parteNieveAgrupado.getFechaparte()));
                }
                // The temperatures are concatenated with their unit, so a maximum of 5 displays as
                // "5 ºC".
                txtTMax.setText(mainApplication.parteNieveAgrupado.getMaxima() + " ºC");
                txtTMin.setText(mainApplication.parteNieveAgrupado.getMinima() + " ºC");
                // Drawable.setTint needs API 21, so on older devices the weather icon background
                // is simply never set.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    int col = getResources().getColor(R.color.white);
                    // The icon is found by the state file name up to its first dot, e.g.
                    // "nieve.png" gives "nieve". getIconoMeteo returns 0 when no drawable has that
                    // name, and the background is then left unset.
                    int icono = getIconoMeteo(mainApplication.parteNieveAgrupado.getFicheroEstado().split("\\.")[0]);
                    if (icono != 0) {
                        Drawable drawable = getResources().getDrawable(icono);
                        drawable.setTint(col);
                        vwMeteo.setBackground(drawable);
                    }
                }
                txtKm.setText(mainApplication.parteNieveAgrupado.getKilometros() + " Km");
            }else{
                meteoLayout.setVisibility(View.GONE);
            }
        }else{
            meteoLayout.setVisibility(View.GONE);
        }

        // Activamos las opciones según la configuración
        recyclerWebcams.setVisibility(View.GONE);
        // Most tiles follow a configuration flag. Some are fixed: parking and the banner tile are
        // always disabled, and several others are always enabled.
        imgBtnQr.setEnabled(resultadoConfig.puntosVisaActivo);
        btnSnowtracks.setEnabled(resultadoConfig.snowTrackActivo);
        btnNormasCovid.setEnabled(true);
        btnBanner.setEnabled(false);
        btnSkipassIbercaja.setEnabled(resultadoConfig.skiPirineosActivo);
        btnAbono.setEnabled(resultadoConfig.abonoTemporadaActivo);
        btnMultimedia.setEnabled(true);
        btnMapaPistas.setEnabled(resultadoConfig.mapaPistasActivo);
        btnWebcam.setEnabled(resultadoConfig.webCamActiva);
        btnIbones.setEnabled(true);
        btnAlojamientos.setEnabled(resultadoConfig.alojamientosActivo);
        btnComoLlegar.setEnabled(true);
        btnRedesSociales.setEnabled(resultadoConfig.socialMediaActivo);
        btnLagos.setEnabled(true);
        btnParking.setEnabled(false);
        btnCircuitos.setEnabled(resultadoConfig.circuitoConduccionActivo);
        btnMoleta.setEnabled(true);
        btnPatrocinadores.setEnabled(resultadoConfig.patrocinadoresActivo);

        btnSkipassIbercaja.setBackgroundResource(R.drawable.skipirineos);
        btnAbono.setBackgroundResource(R.drawable.abono);
        btnMultimedia.setBackgroundResource(R.drawable.multimedia);
        btnMapaPistas.setBackgroundResource(R.drawable.mapa_pistas);
        btnWebcam.setBackgroundResource(R.drawable.webcam);
        btnIbones.setBackgroundResource(R.drawable.terraza_ibones);
        btnAlojamientos.setBackgroundResource(R.drawable.alojaminetos);
        btnComoLlegar.setBackgroundResource(R.drawable.como_llegar);
        btnRedesSociales.setBackgroundResource(R.drawable.socialmedia);
        btnLagos.setBackgroundResource(R.drawable.telesilla_lagos);
        btnParking.setBackgroundResource(R.drawable.parking);
        btnCircuitos.setBackgroundResource(R.drawable.circuitos);
        btnMoleta.setBackgroundResource(R.drawable.moleta);
        btnPatrocinadores.setBackgroundResource(R.drawable.patrocinadores);

        btnSnowtracks.setBackgroundResource(R.drawable.cuanto_he_esquiado);
        btnNormasCovid.setBackgroundResource(R.drawable.normas_covid);
        btnBanner.setBackgroundResource(R.drawable.banner_mustang);

        // When the QR button is disabled, the banner image is shown in its place and the QR button
        // is hidden.
        if (!imgBtnQr.isEnabled()) {
            imgBanner.setVisibility(View.VISIBLE);
            imgBtnQr.setVisibility(View.INVISIBLE);
        }
        // The banner is downloaded whenever a URL is configured. If the QR button is enabled, the
        // banner still loads but stays invisible.
        if (!Funciones.stringNullOrEmpty(resultadoConfig.bannerPortada)) {
            new DownloadImageTask(imgBanner).execute(resultadoConfig.bannerPortada);
        }

        // Disabled tiles are drawn at 30% opacity. A disabled view ignores taps, so the listeners
        // set below only fire for enabled tiles.
        if (!btnSnowtracks.isEnabled()) {
            btnSnowtracks.setAlpha(0.3f);
        }

        if (!btnNormasCovid.isEnabled()) {
            btnNormasCovid.setAlpha(0.3f);
        }

        if (!btnBanner.isEnabled()) {
            btnBanner.setAlpha(0.3f);
        }

        if (!btnIbones.isEnabled()) {
            btnIbones.setAlpha(0.3f);
        }

        if (!btnAbono.isEnabled()) {
            btnAbono.setAlpha(0.3f);
        }

        if (!btnMultimedia.isEnabled()) {
            btnMultimedia.setAlpha(0.3f);
        }

        if (!btnMapaPistas.isEnabled()) {
            btnMapaPistas.setAlpha(0.3f);
        }

        if (!btnWebcam.isEnabled()) {
            btnWebcam.setAlpha(0.3f);
        }

        if (!btnCircuitos.isEnabled()) {
            btnCircuitos.setAlpha(0.3f);
        }

        if (!btnSkipassIbercaja.isEnabled()) {
            btnSkipassIbercaja.setAlpha(0.3f);
        }

        if (!btnLagos.isEnabled()) {
            btnLagos.setAlpha(0.3f);
        }

        if (!btnComoLlegar.isEnabled()) {
            btnComoLlegar.setAlpha(0.3f);
        }

        if (!btnAlojamientos.isEnabled()) {
            btnAlojamientos.setAlpha(0.3f);
        }

        if (!btnRedesSociales.isEnabled()) {
            btnRedesSociales.setAlpha(0.3f);
        }

        if (!btnParking.isEnabled()) {
            btnParking.setAlpha(0.3f);
        }

        if (!btnMoleta.isEnabled()) {
            btnMoleta.setAlpha(0.3f);
        }

        if (!btnPatrocinadores.isEnabled()) {
            btnPatrocinadores.setAlpha(0.3f);
        }



        // Tapping the weather summary opens the full grouped snow report screen.
        cardMeteoResumen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent intent = new Intent(MainActivity.this, ParteNieveAgrupadoActivity.class);
                startActivity(intent);



            }
        });

        btnSnowtracks.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Abre la pantalla de SnowTracks.
                Intent intent = new Intent(MainActivity.this, SnowTracksActivity.class);
                startActivity(intent);

            }
        });

        // The document opens through ACTION_VIEW, so it is handed to whatever app handles the URL,
        // usually a browser, rather than shown inside this app.
        btnNormasCovid.setOnClickListener((v) -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.estacion.example/pdf/BuenasPracticasCOVID20_21ATUDEM.pdf"));
            startActivity(browserIntent);
        });

        btnBanner.setOnClickListener((v) -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://www.ford.es/"));
            startActivity(browserIntent);
        });

        imgBtnQr.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, VisaQRActivity.class);
            startActivity(intent);
        });

        btnSkipassIbercaja.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, SkiPirineosActivity.class);
            startActivity(intent);
        });

        btnAlojamientos.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, AlojamientosActivity.class);
            startActivity(intent);
        });

        btnRedesSociales.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, SocialActivity.class);
            startActivity(intent);
        });

        // Page tiles pass a numeric page id to seleccionaPagina. Nothing opens if the pages have
        // not loaded yet or if no page has that id.
        btnIbones.setOnClickListener((v) -> {
            seleccionaPagina(6, MainActivity.this);
        });

        btnAbono.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, AbonosActivity.class);
            startActivity(intent);
        });

        btnMultimedia.setOnClickListener((v) -> {
            seleccionaPagina(8, MainActivity.this);
        });

        btnMapaPistas.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, MapaPistasActivity.class);
            startActivity(intent);
        });

        btnWebcam.setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, WebcamsActivity.class);
            startActivity(intent);
        });

        // The target URL comes from the configuration snapshot taken at creation, not from the
        // configuration at tap time.
        btnCircuitos.setOnClickListener((v) -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    resultadoConfig.circuitoConduccionUrl));
            startActivity(browserIntent);
        });

        btnLagos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionaPagina(5, MainActivity.this);
            }
        });

        btnComoLlegar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionaPagina(7, MainActivity.this);
            }
        });

        btnEmergencias.setOnClickListener((v)-> {
            Intent intent = new Intent(MainActivity.this, EmergenciasActivity.class);
            startActivity(intent);
        });

        btnParking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                // The WebView screen receives the address it should load in the "url" extra.
                intent.putExtra("url", "https://estacion.example/es/-1/parking");
                startActivity(intent);
            }
        });

        btnPatrocinadores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionaPagina(4, MainActivity.this);
            }
        });

        // Tapping the banner opens its link only when the configuration supplies a non-empty link,
        // so a banner without one does nothing on tap.
        imgBanner.setOnClickListener((v) -> {
            if (!Funciones.stringNullOrEmpty(resultadoConfig.bannerPortadaUrl)) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            resultadoConfig.bannerPortadaUrl));
                    startActivity(browserIntent);
            }

        });

        btnMoleta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seleccionaPagina(12, MainActivity.this);
            }
        });

        // The rating helper is called on every creation of this screen.
        AppRater.app_launched(this);

        // Launches from notifications carry a type and an optional id. The matching screen is
        // opened on top of the home screen with both values forwarded unchanged, and an unknown or
        // empty type opens nothing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String intentType = extras.getString("intentType");
            String intentId = extras.getString("intentId");

            if (!Funciones.stringNullOrEmpty(intentType) && intentType.equals(INTENT_TYPE_NOTIFICACIONES)) {
                Intent intent = new Intent(MainActivity.this, NotificacionesActivity.class);
                intent.putExtra("intentType", intentType);
                if (intentId != null) {
                    intent.putExtra("intentId", intentId);
                }
                startActivity(intent);
            } else if (!Funciones.stringNullOrEmpty(intentType) && intentType.equals(INTENT_TYPE_BENEFICIOS)) {
                Intent intent = new Intent(MainActivity.this, BeneficiosActivity.class);
                intent.putExtra("intentType", intentType);
                if (intentId != null) {
                    intent.putExtra("intentId", intentId);
                }
                startActivity(intent);
            }
        }

        // A QR card number in the launch intent opens the grid screen with that number. This check
        // is independent of the notification routing above, so both screens can be started from
        // the same launch.
        tarjetaScanQr = getIntent().getStringExtra("tarjetaScanQr");

        if (!Funciones.stringNullOrEmpty(tarjetaScanQr)) {
            Intent intent = new Intent(MainActivity.this, GrillaActivity.class);
            intent.putExtra("tarjetaScanQr", tarjetaScanQr);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Context menus and their selections are handled entirely by the shared toolbar.
        mToolbar.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return mToolbar.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the toolbar after the base class has handled them.
        mToolbar.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        // The first press sets the flag, shows a hint and schedules a reset in 3000 ms. A second
        // press before the reset calls super and leaves. For example, presses at 0 s and 2 s exit
        // the app, while a second press at 4 s only shows the hint again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Snackbar.make(mVwContainer, R.string.main_pulsa_atras_salir, Snackbar.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 3000);
    }

    /**
     * This flag is shared between onBackPressed and the delayed reset runnable. Both run on the
     * main thread.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Fetches one image on a background thread and hands it to the given ImageView on the UI
     * thread. Only the first URL argument is used.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... pUrl) {
            String urldisplay = pUrl[0];
            Bitmap avatar = null;
            try {
                // On any failure the exception is logged and null is returned, so onPostExecute
                // then clears the image instead of setting one.
                InputStream in = new URL(urldisplay).openStream();
                avatar = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return avatar;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    // Busca el drawable cuyo nombre coincide con el fichero de estado meteorológico.
    private int getIconoMeteo(String nombre){
        // getIdentifier returns 0 when no drawable has this name. The caller checks for 0 before
        // loading the drawable.
        int resID = getResources().getIdentifier(nombre , "drawable", getPackageName());
        return resID;
    }

    /**
     * Scans the whole page list and opens the static-page screen for each entry whose id matches,
     * passing its id, text, title and link. It is static and takes a Context so other screens can
     * call it with their own context.
     */
    public static void seleccionaPagina(int idPagina, Context context){
        // Las páginas se cargan en segundo plano y pueden no estar disponibles todavía.
        if (respuestaPaginas == null || respuestaPaginas.resultado == null) {
            return;
        }
        for(int i=0;i<respuestaPaginas.resultado.paginas.size();i++) {
            if (respuestaPaginas.resultado.paginas.get(i).id == idPagina) {
                Intent intent = new Intent(context, PaginaEstaticaActivity.class);
                intent.putExtra("paginaId", respuestaPaginas.resultado.paginas.get(i).id);
                intent.putExtra("texto", respuestaPaginas.resultado.paginas.get(i).texto);
                intent.putExtra("titulo", respuestaPaginas.resultado.paginas.get(i).titulo);
                intent.putExtra("enlace", respuestaPaginas.resultado.paginas.get(i).enlace);
                context.startActivity(intent);
            }
        }
    }
}
