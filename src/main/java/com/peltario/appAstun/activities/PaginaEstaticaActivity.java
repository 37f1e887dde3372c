/*
 * Shows a static HTML page that the launching Intent supplies, inside a WebView, with the toolbar
 * title taken from the same Intent. onCreate reads the extras "paginaId", "texto", "titulo" and
 * "enlace". The three route buttons stay visible only when paginaId is 5, and each opens another
 * page through MainActivity.seleccionaPagina with id 9, 10 or 11. If the application reports
 * reloadIdNeeded, onCreate stops after inflating the layout and binding the buttons.
 */
package com.peltario.appAstun.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class PaginaEstaticaActivity extends AppCompatActivity {

	private Button btnRuta1;
	private Button btnRuta2;
	private Button btnRuta3;
	private int paginaId;
	private String texto;
	private String titulo;
	private String enlace;

	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;
	private WebView wbPagina;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_pagina_estatica);

		btnRuta1 = (Button) findViewById(R.id.btn_ruta_1);
		btnRuta2 = (Button) findViewById(R.id.btn_ruta_2);
		btnRuta3 = (Button) findViewById(R.id.btn_ruta_3);

		mainApplication = (MainApplication) getApplication();
		// Returning here leaves the toolbar, the button listeners and the WebView unset, so
		// nothing below may be assumed to have run.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}

		//region Carga Toolbar y Pie
		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);
		mPie = Pie.getPie(this);
		//endregion

		paginaId = getIntent().getIntExtra("paginaId", 0);
		texto = getIntent().getStringExtra("texto");
		titulo = getIntent().getStringExtra("titulo");
		enlace = getIntent().getStringExtra("enlace");
		mToolbar.setTitulo(titulo);

		// Los botones de rutas solo se muestran en la página 5
		if (paginaId != 5) {
			btnRuta1.setVisibility(View.GONE);
			btnRuta2.setVisibility(View.GONE);
			btnRuta3.setVisibility(View.GONE);
		}

		// Every button gets a listener, but only buttons that are still visible can be clicked, so
		// in practice these fire only on page 5.
		btnRuta1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.seleccionaPagina(9, PaginaEstaticaActivity.this);
			}
		});
		btnRuta2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.seleccionaPagina(10, PaginaEstaticaActivity.this);
			}
		});
		btnRuta3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.seleccionaPagina(11, PaginaEstaticaActivity.this);
			}
		});

		wbPagina = (WebView) findViewById(R.id.webview_pagina);

		// setMixedContentMode exists only from API 21 (LOLLIPOP), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			wbPagina.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		wbPagina.getSettings().setBlockNetworkImage(false);
		wbPagina.getSettings().setJavaScriptEnabled(true);

		// The text must be present, because a missing extra is null and replace would then throw.
		// Backslashes are stripped before loading. The HTML is loaded with a null base URL as
		// UTF-8 text/html.
		wbPagina.loadDataWithBaseURL(null, texto.replace("\\", ""), "text/html", "utf-8", null);
	}
}
