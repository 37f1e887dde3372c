/*
 * Shows a fixed https page in a WebView between the shared Toolbar and Pie views, with JavaScript
 * and network images enabled. Its WebViewClient keeps every link the page follows inside that same
 * WebView.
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

public class AbonosActivity extends AppCompatActivity {
	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;
	
	private WebView wVwAbonos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		
		setContentView(R.layout.activity_abonos);

		mToolbar = Toolbar.getToolbar(this);
        // The toolbar's atras button is hidden, so leaving this screen relies on the system back
        // key.
        mToolbar.setBtnAtrasVisibility(View.GONE);
        mPie = Pie.getPie(this);
        wVwAbonos = findViewById(R.id.webview_abonos);
        // Mixed content mode 1 is MIXED_CONTENT_NEVER_ALLOW, so this https page loads no http
        // subresources. The setting only exists from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wVwAbonos.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        wVwAbonos.getSettings().setBlockNetworkImage(false);
        wVwAbonos.getSettings().setJavaScriptEnabled(true);
        wVwAbonos.loadUrl("https://www.estacion.example/abonos/");
        wVwAbonos.setWebViewClient(new MyWebViewClient());

	}

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the url here and returning true keeps navigation in this WebView instead of
            // handing the link to another app such as a browser.
            view.loadUrl(url);
            return true;
        }
    }
	
}
