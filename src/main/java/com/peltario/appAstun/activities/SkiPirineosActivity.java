/*
 * Opens a fixed external login page in a WebView placed between the shared toolbar and footer,
 * with JavaScript enabled and every link navigation kept inside the same WebView.
 */
package com.peltario.appAstun.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class SkiPirineosActivity extends AppCompatActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;
    private WebView wVwSkiPirineos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_ski_pirineos);

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnAtrasVisibility(View.GONE);

        mPie = Pie.getPie(this);

        wVwSkiPirineos = (WebView) findViewById(R.id.webview_ski_pirineos);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, mixed content mode is set to compatibility, so the HTTPS page may
            // load some HTTP resources. Older versions keep their default.
            wVwSkiPirineos.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        wVwSkiPirineos.getSettings().setBlockNetworkImage(false);
        wVwSkiPirineos.getSettings().setJavaScriptEnabled(true);
        wVwSkiPirineos.loadUrl("https://skipirineos.ibercaja.es/login#abrirapp");
        // The client is set after loadUrl, but it still governs every navigation the page triggers
        // later. loadUrl called by the app does not pass through shouldOverrideUrlLoading.
        wVwSkiPirineos.setWebViewClient(new MyWebViewClient());

    }

    /**
     * Loads every requested URL, whatever its scheme, into the same view and returns true, so no
     * link is ever handed to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                //Abre web en el propio webview
                view.loadUrl(url);
                return true;

        }

    }
}
