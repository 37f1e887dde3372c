/*
 * Shows a social page in a WebView with JavaScript and cookies enabled, keeping an animated
 * loading indicator and its text in front until the page has loaded. The WebView starts hidden.
 * When a page finishes, a background thread waits three seconds and then, on the UI thread, hides
 * the indicator and text and shows the WebView.
 */
package com.peltario.appAstun.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

import pl.droidsonroids.gif.GifImageView;

public class SocialActivity extends BaseActivity {

    private MainApplication mainApplication;


    private Toolbar mToolbar;
    private Pie mPie;

    private GifImageView cargando;
    private TextView txtCargando;

    private WebView mWebSocial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_social);
        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded returns true, onCreate stops here, before any view is looked up and
        // before the page load starts.
        if(mainApplication.reloadIdNeeded(this)) {
            return;
        }
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        mWebSocial = (WebView) findViewById(R.id.web_social);
        cargando = (GifImageView) findViewById(R.id.webview_cargando);
        txtCargando = (TextView) findViewById(R.id.txt_cargando);

        mWebSocial.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // Kept hidden until the delayed reveal in onPageFinished; the page still loads while the
        // view is gone.
        mWebSocial.setVisibility(View.GONE);
        
        mWebSocial.setWebViewClient(new WebViewClient() {

            public void onLoadResource (WebView view, String url){

            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The three-second wait runs on its own thread so the UI thread is not blocked;
                // each onPageFinished call starts a separate thread and a separate reveal.
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            // If the sleep is interrupted, the stack trace is printed and the
                            // reveal runs at once.
                            e.printStackTrace();
                        }

                        // View visibility may only be changed on the UI thread, hence the hand-off
                        // after the sleep.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cargando.setVisibility(View.GONE);
                                txtCargando.setVisibility(View.GONE);
                                mWebSocial.setVisibility(View.VISIBLE);
                            }
                        });
                    };
                }).start();


            }
        });

        mWebSocial.loadUrl("https://www.estacion-esqui.example/recargasapp/social/");


    }

}
