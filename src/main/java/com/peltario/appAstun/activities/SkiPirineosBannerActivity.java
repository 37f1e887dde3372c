/*
 * Shows the banner page whose address comes from the application's loaded configuration, in a
 * WebView with JavaScript and mixed content allowed. Navigation stays in the WebView except for
 * tel: and mailto: links, which go to the dialer or a mail chooser. The back key walks the
 * WebView's history before closing the screen.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class SkiPirineosBannerActivity extends AppCompatActivity {

    private MainApplication mainApplication;
    private Toolbar mToolbar;
    private Pie mPie;
    private WebView wVwSkiPirineos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_ski_pirineos_banner);

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnAtrasVisibility(View.GONE);

        // mainApplication must be assigned before the URL lookup below, and resultadoConfiguracion
        // has to be loaded by then.
        mainApplication = (MainApplication) getApplication();

        mPie = Pie.getPie(this);

        wVwSkiPirineos = (WebView) findViewById(R.id.webview_ski_pirineos_banner);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wVwSkiPirineos.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        wVwSkiPirineos.getSettings().setBlockNetworkImage(false);
        wVwSkiPirineos.getSettings().setJavaScriptEnabled(true);
        wVwSkiPirineos.loadUrl(mainApplication.resultadoConfiguracion.bannerPortadaUrl);
        wVwSkiPirineos.setWebViewClient(new MyWebViewClient());

    }

    /**
     * Back presses step through the pages visited inside the WebView, and the activity finishes
     * only when no history is left. Other keys, and back events whose action is not ACTION_DOWN,
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            consumed = true;
            if (wVwSkiPirineos.canGoBack()) {
                wVwSkiPirineos.goBack();
            } else {
                finish();
            }
            return consumed;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links go to the dialer and mailto: links to a mail app; any other link is
            // loaded here.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                // createChooser shows the app picker every time, titled "Send feedback", instead
                // of opening a default app.
                startActivity(Intent.createChooser(intent, "Send feedback"));
            } else
//              Abre web en el propio webview
           {
               view.loadUrl(url);
            }
            // true is returned for every URL, including tel: and mailto:, so the WebView itself
            // never tries to load those schemes.
            return true;
        }

    }
}
