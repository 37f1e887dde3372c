/*
 * Shows the interactive map from the shared configuration in a full-screen WebView. Hiding takes
 * two steps: the action bar hides at once, and the system bars are hidden by a runnable posted 300
 * ms later on a shared Handler. Showing follows the same pattern in reverse order. Each step first
 * cancels the pending runnable of the opposite direction, so a quick hide followed by a show
 * cannot leave the screen half switched. Creating the activity and touching the map both trigger
 * hiding.
 */
package com.peltario.appAstun.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;

public class MapaInteractivoActivity extends AppCompatActivity {

    private final static boolean AUTO_HIDE = true;						// Si es true se ocultara la barra de herramientas pasado un tiempo
    private final static int AUTO_HIDE_DELAY_MILLIS = 3000;			// El tiempo en milisegundos que tarda en ocultarse la barra de herramientas
    private final static int UI_ANIMATION_DELAY = 300;				// El retraso en milisegundos entre ocultar o mostrar la barra y ajustar la IU

    private MainApplication mainApplication;

    private boolean mVisible;
    private WebView mWebMapa;

    /**
     * Second half of hiding. It sets immersive-sticky full-screen flags on the WebView so the
     * status and navigation bars stay hidden until the user swipes them back. It runs only when
     * hide() posts it after UI_ANIMATION_DELAY.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {

        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            mWebMapa.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Second half of showing. It brings the action bar back after show() has restored the system
     * bars. The null check covers getSupportActionBar() returning null.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {

        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    /**
     * The Handler is built while the activity is constructed on the main thread, so every runnable
     * posted here runs on the UI thread.
     */
    private final Handler mHideHandler = new Handler();
    private final Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            hide();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cambiar transición
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_mapa_interactivo);

        mainApplication = (MainApplication)getApplication();

        // When the application asks for a reload, setup stops here. The WebView is never
        // configured, mWebMapa stays null and hide() is not called.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mVisible = true;

        // Cargar la URL del mapa interactivo
        mWebMapa = (WebView) findViewById(R.id.web_mapa);

        // JavaScript, DOM storage and database storage are enabled for the web map. Access to the
        // file system through file URLs is disabled.
        WebSettings mWebSettings = mWebMapa.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setAllowFileAccess(false);
        // The two per-origin file-URL settings exist only from API 16, so they are applied behind
        // this version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            mWebSettings.setAllowFileAccessFromFileURLs(false);
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);

        }

        // LOAD_CACHE_ELSE_NETWORK uses any cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setBlockNetworkImage(false);
        mWebSettings.setBlockNetworkLoads(false);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebSettings.setGeolocationEnabled(true);
        mWebSettings.setSupportZoom(true);

        // The URL comes from the configuration result held by MainApplication.
        mWebMapa.loadUrl(mainApplication.resultadoConfiguracion.mapaInteractivoUrl);

        // Al tocar el mapa se oculta la IU del sistema
        mWebMapa.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch to the WebView, so panning and zooming still
                // work while the bars are hidden.
                hide();
                return false;
            }
        });

        // Ocultar tras la creación
        hide();
    }

    
    /**
     * Hides the action bar immediately and marks the UI as not visible. It then cancels any
     * pending show and schedules the system-bar hide 300 ms later, which gives the action bar time
     * to leave before the layout flags change.
     */
    private void hide() {
        // Oculta UI
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mVisible = false;

        // Programa un retraso para la eliminación de la IU de su parte de la barra
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Restores the system bars at once but keeps the layout full-screen, so content does not jump.
     * The action bar is brought back 300 ms later through mShowPart2Runnable.
     */
    @SuppressLint("InlinedApi")
    private void show() {
        // Muestra la IU
        mWebMapa.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Programa un retraso para mostrar la IU
        mVisible = true;
        // Cancelling the pending hide prevents a queued immersive-flag change from running after
        // the bars have just been shown.
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

}
