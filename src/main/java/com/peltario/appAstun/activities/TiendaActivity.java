/*
 * Hosts the online shop in a WebView and hands its card steps to native screens. onCreate clears
 * cookies, opens a shop session URL built from the persisted contact id and a hash, and watches
 * page loads. When the web page reaches the card login page, the native login screen is started
 * for a result. A successful login leads to the card selection screen, and the chosen card number
 * is sent back to the shop in a second hashed URL. Cancelling either native step, or pressing
 * back, asks for confirmation before leaving the shop.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.model.Contacto;

public class TiendaActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult tell the card selection result apart from the login
     * result.
     */
    private static final int SKIPASS_ACTIVITY_REQUEST = 5106;
    private static final String TAG = "UrlTienda";
    private static final boolean RESTART_COOKIES = true;

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;

    private WebView mWebTienda;
    private View mVwCargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_tienda);

        mainApplication = (MainApplication) getApplication();
        if(mainApplication.reloadIdNeeded(this)) return;

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        mPie = Pie.getPie(this);

        mWebTienda = (WebView) findViewById(R.id.web_tienda);
        mVwCargando = findViewById(R.id.vw_cargando);
        mWebTienda.getSettings().setJavaScriptEnabled(true);
        // Cookies are cleared on each creation, so every visit starts a fresh web session; API 21
        // and later use the asynchronous call with no callback, older versions the deprecated
        // synchronous one.
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
        cookieManager.setAcceptCookie(true);

        mWebTienda.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, url);
                // The match is made on a lower-cased URL, so any casing of the card login page
                // path, with any query string, also opens the native login screen; the WebView
                // still goes on loading that page.
                if (url.toLowerCase().contains("https://tienda.example/recargasapp/applogintarjeta.aspx")) {
                    abrirLoginTarjeta();
                }
                mVwCargando.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE rather than GONE keeps the loading view's layout space.
                mVwCargando.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Terms-of-use links go to an external viewer through ACTION_VIEW. Returning true
                // stops the WebView from loading them, while false lets it load every other URL
                // itself.
                if (url.toLowerCase().contains("condicionesuso.aspx")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
                return false;
            }
        });

        // With no persisted contact the u parameter is sent empty; with contact id 42 the URL ends
        // in ?u=42&h= followed by the hash of "42".
        String paramU = "";
        Contacto contacto = mainApplication.getContactoPersist();
        if (contacto != null)
            paramU = String.valueOf(contacto.id);

        String paramH = Funciones.getHashUrlPaso1(paramU);

        String url = "https://tienda.example/recargasapp/appsesion.aspx".concat("?u=").concat(paramU).concat("&h=").concat(paramH);

        mWebTienda.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts true so that a non-OK result for the login or card selection request shows the
        // leave-or-retry dialog; each OK path and any other request code clear it.
        boolean bBorrarDatos = true;

        // 2252: resultado del login de tarjeta
        if (requestCode== Toolbar.LOGIN_ACTIVITY_REQUEST) {
            if (resultCode==RESULT_OK) {
                bBorrarDatos = false;
                Intent intent = new Intent(TiendaActivity.this, SkipassSeleccionaActivity.class);
                // The card selection screen is opened with the boolean extra sin set to true, and
                // its result comes back under SKIPASS_ACTIVITY_REQUEST.
                intent.putExtra("sin",true);
                startActivityForResult(intent,SKIPASS_ACTIVITY_REQUEST);
            }
        }else if(requestCode == SKIPASS_ACTIVITY_REQUEST){
            if (resultCode==RESULT_OK) {

                bBorrarDatos = false;
                String paramU = "";
                Contacto contacto = mainApplication.getContactoPersist();
                if (contacto != null)
                    paramU = String.valueOf(contacto.id);

                // The selected card number arrives in the numTarjeta extra. The second hash is
                // computed from both the contact id and that number, and the WebView then loads
                // the card selection page with u, t and h.
                String paramT = data.getStringExtra("numTarjeta");
                String paramH = Funciones.getHashUrlPaso2(paramU, paramT);
                String url = "https://tienda.example/recargasapp/appselecciontarjeta.aspx".concat("?u=").concat(paramU).concat("&t=").concat(paramT).concat("&h=").concat(paramH);
                mWebTienda.loadUrl(url);

            }
        }else{
            bBorrarDatos = false;
        }

        if (bBorrarDatos) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Accepting leaves the shop; cancelling starts the native card login again, so the
            // user can retry the step that was abandoned.
            builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dlg_tienda_atras_title).setMessage(R.string.dlg_tienda_atras_text).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    abrirLoginTarjeta();
                }
            }).show();

        }
    }

    @Override
    public void onBackPressed() {
        // Back never falls through to the default handling: the WebView history is not walked and
        // the screen closes only through the dialog's accept button, while cancel just dismisses
        // it.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dlg_tienda_atras_title).setMessage(R.string.dlg_tienda_atras_text).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    private void abrirLoginTarjeta() {
        // Uses Toolbar.LOGIN_ACTIVITY_REQUEST as the request code, which is the value
        // onActivityResult checks for the login result.
        Intent intent = new Intent(TiendaActivity.this, LoginActivity.class);
        startActivityForResult(intent, Toolbar.LOGIN_ACTIVITY_REQUEST);
    }
}
