/*
 * Displays one notification whose date, title, HTML text and optional link arrive as intent extras
 * under the INTENT_KEY_ constants, and finishes at once when there are no extras. The link button
 * is hidden when there is no link. Otherwise it is labelled with the supplied text, or with the
 * accept string, and opens the address in a browser.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

public class NotificacionDetalleActivity extends BaseActivity {
	
	public static final String INTENT_KEY_ID = "id";
	public static final String INTENT_KEY_FECHA = "fecha";
	public static final String INTENT_KEY_TITULO = "titulo";
	public static final String INTENT_KEY_TEXTO = "texto";
	public static final String INTENT_KEY_ENLACE = "enlace";
	public static final String INTENT_KEY_ENLACE_TEXTO = "enlaceT";
	
	private MainApplication mainApplication;
	
	private Toolbar mToolbar;
	private Pie mPie;
	private TextView mTxtFecha;
	private TextView mTxtTitulo;
	private TextView mTxtTexto;
	private Button mBtnEnlace;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);			
		setContentView(R.layout.activity_notificacion_detalle);
		
		mainApplication = (MainApplication) getApplication();
		// When this returns true the rest of setup is skipped, leaving the views unbound.
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}
		
		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);		
		mPie = Pie.getPie(this);
		
		mTxtFecha = (TextView) findViewById(R.id.txt_fecha_compra);
		mTxtTitulo = (TextView) findViewById(R.id.txt_producto);
		mTxtTexto = (TextView) findViewById(R.id.txt_texto_not);
		mBtnEnlace = (Button) findViewById(R.id.btn_enlace);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}

		String fecha = extras.getString(INTENT_KEY_FECHA);
		String titulo = extras.getString(INTENT_KEY_TITULO);
		String texto = extras.getString(INTENT_KEY_TEXTO);
		final String enlace = extras.getString(INTENT_KEY_ENLACE);
		String enlaceTexto = extras.getString(INTENT_KEY_ENLACE_TEXTO);

		mTxtFecha.setText(fecha);
		mTxtTitulo.setText(titulo);
		// The body is parsed as HTML through Funciones.fromHtml, while date and title are shown as
		// plain text.
		mTxtTexto.setText(Funciones.fromHtml(texto));

        if(Funciones.stringNullOrEmpty(enlace)) {
			mBtnEnlace.setVisibility(View.GONE);
		} else {
			// Falls back to the accept string when no link label was sent or it is empty.
			mBtnEnlace.setText(Funciones.stringNullOrEmpty(enlaceTexto) ? getString(R.string.aceptar) : enlaceTexto);
			mBtnEnlace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Para que la URL funcione correctamente le añadimos el protocolo si no lo tiene
                    String url = enlace;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
				}
			});
		}
		
	}

}
