/*
 * Shows one benefit built entirely from Intent extras: title and intro as text, the body as HTML
 * in a WebView, and an optional discount code, link button, main image and sponsor image, each
 * hidden when its extra is null or empty. All setup runs once in onCreate, which stops early if
 * the application asks for an id reload or if the Intent has no extras. A Firebase instance-id
 * token is fetched asynchronously into a field. That token is later sent, with the persisted login
 * ticket and contact id, when the user confirms deleting the benefit. A footer field opens the
 * promotions page for a typed code.
 */
package com.peltario.appAstun.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Contacto;

public class BeneficioDetalleActivity extends BaseActivity {

	private Toolbar mToolbar;
	private MainApplication mainApplication;
	private Pie mPie;

	private ImageView mImgPatrocinador;
	private TextView mTxtTitulo;
	private TextView mTxtEntradilla;
	private WebView mTxtTexto;
	private Button mBtnEnlace;
	private Button btnEliminar;
	private View mVwCodigo;
	private TextView mTxtCodigo;
	private ImageView mImgImagen;
	private ProgressBar mProgressPatrocinador;
	private ProgressBar mProgressImagen;
	private Button btnComprobarPie;
	private EditText etPie;
	private ConstraintLayout layoutPie;

	/**
	 * Shared by both image loads: the same placeholder drawable is shown while loading, for a null
	 * or empty URI and on failure, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions imageOptions;

	/**
	 * Keys of the Intent extras read in onCreate; a caller must put its values under exactly these
	 * names.
	 */
	public final static String INTENT_KEY_ID="id";
	public final static String INTENT_KEY_TIPO="tipo";
	public final static String INTENT_KEY_FECHA="fecha";
	public final static String INTENT_KEY_TITULO="titulo";
	public final static String INTENT_KEY_ENTRADILLA="entradilla";
	public final static String INTENT_KEY_TEXTO="texto";
	public final static String INTENT_KEY_ENLACE="enlace";
	public final static String INTENT_KEY_ENLACE_TEXTO="enlaceT";
	public final static String INTENT_KEY_CODIGO="codigo";
	public final static String INTENT_KEY_IMAGEN="imagen";
	public final static String INTENT_KEY_IMAGEN_PATROCINADOR="imagen_patro";

	/**
	 * Set only when the asynchronous instance-id request succeeds; until then, or after a failure,
	 * it stays null and the delete call receives null.
	 */
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		setContentView(R.layout.activity_beneficio_detalle);
		mainApplication=(MainApplication)getApplication();

		// When this returns true, onCreate returns before any view is bound, so none of the
		// listeners below are set.
		if(mainApplication.reloadIdNeeded(this)) {
			return;
		}

		// The request runs while the rest of onCreate continues, and the listener writes the token
		// field on completion, so the value seen at delete time depends on timing.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w("FCMLog", "getInstanceId failed", task.getException());
							return;
						}

						// Get new Instance ID token
						token = task.getResult().getToken();
					}
				});

		Bundle extras = getIntent().getExtras();
		// All content comes from the extras, so without them the screen closes instead of showing
		// empty views.
		if(extras==null) {
			finish();
			return;
		}

		mToolbar = Toolbar.getToolbar(this);
		mToolbar.setBtnUsuarioVisibility(View.GONE);

		mPie=Pie.getPie(this);

		mImgPatrocinador=(ImageView)findViewById(R.id.img_patrocinador);
		mProgressPatrocinador =(ProgressBar)findViewById(R.id.progress_patrocinador);
		mTxtTitulo =(TextView)findViewById(R.id.txt_producto);
		mTxtEntradilla =(TextView)findViewById(R.id.txt_entradilla);
		mTxtTexto =(WebView)findViewById(R.id.txt_texto_not);
		mBtnEnlace =(Button)findViewById(R.id.btn_enlace);
		btnEliminar=(Button)findViewById(R.id.btn_eliminar);
		mVwCodigo =findViewById(R.id.vw_codigo);
		mTxtCodigo =(TextView)findViewById(R.id.txt_codigo);
		mImgImagen =(ImageView)findViewById(R.id.img_imagen);
		mProgressImagen =(ProgressBar)findViewById(R.id.progress_imagen);
		btnComprobarPie=findViewById(R.id.btn_comprobar_pie);
		etPie=findViewById(R.id.et_pie);
		layoutPie=findViewById(R.id.layout_pie);

		btnComprobarPie.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Si no he escrito nada
				if(Funciones.stringNullOrEmpty(etPie.getText().toString())) {
					// An empty field only shows this centered hint toast; any text is appended
					// after ?p= of the promotions URL and handed to ACTION_VIEW.
					Toast toast=Toast.makeText(mainApplication, R.string.beneficios_promocode, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				//Si he escrito algo
				else {
					Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://skiresort.example/promociones/?p=" + etPie.getText().toString()));
					startActivity(i);
				}
			}
		});

		//Carga configuración de imágenes de la librería
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
				.showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando)
				.showImageOnFail(R.drawable.item_listview_imagenes_cargando)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		final String id=extras.getString(INTENT_KEY_ID);
		// getInt returns 0 when the extra is missing, so such callers take the non-1 branch below.
		final Integer tipo=extras.getInt(INTENT_KEY_TIPO, 0);
		final String fecha=extras.getString(INTENT_KEY_FECHA);
		final String titulo=extras.getString(INTENT_KEY_TITULO);
		final String entradilla=extras.getString(INTENT_KEY_ENTRADILLA);
		final String texto=extras.getString(INTENT_KEY_TEXTO);
		final String enlace=extras.getString(INTENT_KEY_ENLACE);
		final String enlaceT=extras.getString(INTENT_KEY_ENLACE_TEXTO);
		final String codigo=extras.getString(INTENT_KEY_CODIGO);
		final String imagen=extras.getString(INTENT_KEY_IMAGEN);
		String imagenPatro=extras.getString(INTENT_KEY_IMAGEN_PATROCINADOR);

		// Both branches apply the same colour; the only difference is that any tipo other than 1
		// hides the delete button, e.g. tipo 2 or a missing tipo (0) gives no way to delete.
		if(tipo==1) {
			int color = getResources().getColor(R.color.colorPrimary);
			mTxtTitulo.setTextColor(color);
			mTxtEntradilla.setTextColor(color);

		}
		else {
			int color = getResources().getColor(R.color.colorPrimary);
			mTxtTitulo.setTextColor(color);
			mTxtEntradilla.setTextColor(color);
			btnEliminar.setVisibility(View.GONE);
		}

		mTxtTitulo.setText(titulo);
		mTxtEntradilla.setText(entradilla);
		mTxtTexto.setBackgroundColor(Color.TRANSPARENT);
		// The transparent background set just before lets the layout show behind the HTML; with a
		// null base URL, relative links or images in the HTML have nothing to resolve against.
		mTxtTexto.loadDataWithBaseURL(null, texto, "text/html", "utf-8", null);

		//Si no hay código de descuento, oculta la vista
		if(!Funciones.stringNullOrEmpty(codigo)) {
			mTxtCodigo.setText(codigo);
		}
		else {
			// Hides the whole code container, not only the text view.
			mVwCodigo.setVisibility(View.GONE);
		}

		//Si no hay enlace, oculta el botón
		if(Funciones.stringNullOrEmpty(enlace)) {
			mBtnEnlace.setVisibility(View.GONE);
		}
		else {
			//Cambia el texto del botón
			String textoEnlace=Funciones.stringNullOrEmpty(enlaceT) ? getString(R.string.aceptar) : enlaceT;
			// The label falls back to the aceptar string when enlaceT is null or empty.
			mBtnEnlace.setText(textoEnlace);

			mBtnEnlace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// enlace is non-empty here because the button is hidden otherwise, so the
					// startsWith checks below never meet null.
					String enlaceAMostrar = enlace;

					Intent i;

					// For tipo 1 with a discount code, the button ignores enlace and opens the
					// promotions page for the displayed code, which is codigo as set above.
					if(tipo==1 && !Funciones.stringNullOrEmpty(codigo)) {
						i=new Intent(Intent.ACTION_VIEW, Uri.parse("https://skiresort.example/promociones/?p=" + mTxtCodigo.getText().toString()));
						startActivity(i);
					}
					else {
						//Pone http delante del enlace si no lo tiene
						if (!enlaceAMostrar.startsWith("http://") && !enlaceAMostrar.startsWith("https://")) {
							enlaceAMostrar = "http://" + enlaceAMostrar;
						}

						i = new Intent(Intent.ACTION_VIEW, Uri.parse(enlaceAMostrar));
						startActivity(i);
					}
				}
			});
		}

		//Carga imagen
		if(!Funciones.stringNullOrEmpty(imagen)) {
			// The spinner shows before the load starts; a finished load makes it INVISIBLE,
			// keeping its space, while a failure or cancel removes both image and spinner with
			// GONE.
			mProgressImagen.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(imagen, mImgImagen, imageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mProgressImagen.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mImgImagen.setVisibility(View.GONE);
					mProgressImagen.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mProgressImagen.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mImgImagen.setVisibility(View.GONE);
					mProgressImagen.setVisibility(View.GONE);
				}
			});
		}
		else {
			mImgImagen.setVisibility(View.GONE);
			mProgressImagen.setVisibility(View.GONE);
		}

		//Carga imagen de patrocinador
		if(!Funciones.stringNullOrEmpty(imagenPatro)) {
			mProgressPatrocinador.setVisibility(View.VISIBLE);
			// Same visibility rules as the main image, applied to the sponsor image and its own
			// spinner.
			ImageLoader.getInstance().displayImage(imagenPatro, mImgPatrocinador, imageOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					mProgressPatrocinador.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					mImgPatrocinador.setVisibility(View.GONE);
					mProgressPatrocinador.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mProgressPatrocinador.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mImgPatrocinador.setVisibility(View.GONE);
					mProgressPatrocinador.setVisibility(View.GONE);
				}
			});
		}
		else {
			mImgPatrocinador.setVisibility(View.GONE);
			mProgressPatrocinador.setVisibility(View.GONE);
		}

		btnEliminar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BeneficioDetalleActivity.this);

				builder.setTitle(R.string.atencion);
				builder.setMessage(R.string.eliminar_beneficio);

				builder.setPositiveButton(R.string.boton_eliminar_beneficio, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The toast appears and the screen finishes right away; the web call runs
						// afterwards on a plain background thread, and nothing waits for its
						// outcome.
						Toast.makeText(mainApplication, R.string.beneficio_eliminado, Toast.LENGTH_SHORT).show();

						new Thread(new Runnable() {
							@Override
							public void run() {
								String ticket = mainApplication.getLoginPersist().ticket;
								Contacto contacto = mainApplication.getContactoPersist();
								// Stays null when no contact is persisted, and is sent to the web
								// call as null.
								Integer idContacto = null;
								if (contacto != null)
									idContacto = contacto.id;

								WebService.beneficioEliminado(ticket, token, idContacto, id);
							}
						}).start();

						finish();
					}
				});

				// Cancel only closes the dialog.
				builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});

				builder.show();
			}
		});
	}


}
