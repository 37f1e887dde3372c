/*
 * Shows a fixed https page in a WebView with JavaScript enabled and mixed content always allowed,
 * so http resources load inside it. onKeyDown steps the back key through the WebView history
 * before closing the activity, and the WebViewClient hands one fixed tel: URL to the dialer.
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

public class AlojamientosActivity extends AppCompatActivity {
	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;
	
	private WebView wVwAlojamientos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		
		setContentView(R.layout.activity_alojamientos);

		mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnAtrasVisibility(View.GONE);
        mPie = Pie.getPie(this);

		wVwAlojamientos = findViewById(R.id.webview_alojamientos);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wVwAlojamientos.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		wVwAlojamientos.getSettings().setBlockNetworkImage(false);
		wVwAlojamientos.getSettings().setJavaScriptEnabled(true);
		wVwAlojamientos.loadUrl("https://www.alojamientos.example/");
		wVwAlojamientos.setWebViewClient(new MyWebViewClient());

	}

	/**
	 * Back goes to the previous page while one exists; only when the history is empty does it
	 * finish the activity. Returning true consumes the key so the default back handling does not
	 * also run.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (wVwAlojamientos.canGoBack()) {
						wVwAlojamientos.goBack();
					} else {
						finish();
					}
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only this exact tel: URL opens the dialer and finishes the activity; the url is then
			// also passed to view.loadUrl, and returning true keeps every navigation in this
			// WebView.
			if(url.equals("tel:+34900000000")){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				finish();
			}
			view.loadUrl(url);
			return true;
		}
	}
}
