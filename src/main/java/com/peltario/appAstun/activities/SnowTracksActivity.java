/*
 * Shows a card's track page in a WebView after a two-step sign-in chain. onCreate hides the
 * WebView behind a loading view and immediately launches the login screen. onActivityResult
 * launches the card selector after a successful login. After a successful selection it builds a
 * URL from the stored contact id, the chosen card number and a hash, and loads it. A non-OK result
 * from either screen finishes the activity, and the loading view gives way to the WebView when the
 * page finishes.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.model.Contacto;

public class SnowTracksActivity extends BaseActivity {

    private MainApplication mainApplication;

    private Toolbar mToolbar;
    private Pie mPie;

    private WebView mWeb;
    private View mVwCargando;

    /**
     * Request code for the card selector; onActivityResult compares it with
     * Toolbar.LOGIN_ACTIVITY_REQUEST to tell which of the two steps has returned.
     */
    private static final int SKIPASS_ACTIVITY_REQUEST = 5106;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_snow_tracks);
        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded returns true, onCreate returns before any view is looked up and
        // before the login screen is launched.
        if(mainApplication.reloadIdNeeded(this)) {
            return;
        }
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        mWeb = (WebView) findViewById(R.id.web_snowtracks);
        mWeb.setVisibility(View.GONE);
        mVwCargando = findViewById(R.id.vw_cargando);
        mVwCargando.setVisibility(View.VISIBLE);
        mWeb.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        mWeb.setWebViewClient(new WebViewClient() {
            public void onLoadResource(WebView view, String url) {

            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            // The loading view is hidden and the WebView shown only here, so a page that never
            // finishes loading keeps the loading view on screen.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mVwCargando.setVisibility(View.INVISIBLE);
                mWeb.setVisibility(View.VISIBLE);
            }
        });
        // Abrimos activity para iniciar sesión en tarjeta
        abrirLoginTarjeta();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Defaults to finishing; only the two successful branches and unrelated request codes
        // clear it, so a non-OK result from login or card selection closes this screen.
        boolean salir = true;

        if (requestCode == Toolbar.LOGIN_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Si recibimos OK del login, entonces abrimos otra activity donde se muestran las
                // tarjetas del usuario y selecciona una
                Intent activitySelect = new Intent(this, SkipassSeleccionaActivity.class);
                startActivityForResult(activitySelect, SKIPASS_ACTIVITY_REQUEST);
                salir = false;
            }
        }
        else if (requestCode == SKIPASS_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // Stays empty when no contact is stored, which produces a u parameter with no
                // value.
                String usuario = "";
                Contacto contacto = mainApplication.getContactoPersist();
                if (contacto != null) {
                    usuario = String.valueOf(contacto.id);
                }
                String tarjeta = data.getStringExtra("numTarjeta");
                String snowtracksHash = Funciones.getHashUrlPaso2(usuario, tarjeta);

                String url = "https://www.estacion-esqui.example/recargasApp/Snowtracks.aspx";
                // Example: contact id 42 and card 123456 give ?u=42&t=123456&h= followed by the
                // value getHashUrlPaso2 returned for those two strings.
                url = url.concat("?u=").concat(usuario).concat("&t=").concat(tarjeta).concat("&h=").concat(snowtracksHash);
                mWeb.loadUrl(url);
                Log.d("snowtracks", "url cargada");
                salir = false;
            }
        }
        else {
            // Results for any other request code leave the activity open.
            salir = false;
        }

        if (salir) {
            SnowTracksActivity.this.finish();
        }
    }

    private void abrirLoginTarjeta() {
        Intent activitySelect = new Intent(this, LoginActivity.class);
        startActivityForResult(activitySelect, Toolbar.LOGIN_ACTIVITY_REQUEST);
    }

}
