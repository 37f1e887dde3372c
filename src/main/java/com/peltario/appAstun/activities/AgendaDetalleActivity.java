/*
 * Shows one agenda item from the extras that AgendaActivity puts into the intent, keyed by the
 * INTENT_KEY constants. The date string is parsed with DATETIME_PATTERN and reformatted into a
 * month abbreviation, a day number and a long subtitle. The HTML text goes into a WebView, the
 * category colour tints the date block and both titles, an optional link button opens a browser
 * and an optional image is loaded with Universal Image Loader. A bad date or colour is caught and
 * leaves its views as laid out, while an empty link or image hides its views.
 */
package com.peltario.appAstun.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.views.Pie;
import com.peltario.appAstun.views.Toolbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgendaDetalleActivity extends BaseActivity {

	public static final String INTENT_KEY_ID = "id";
	public static final String INTENT_KEY_CATEGORIA_ID = "catId";
	public static final String INTENT_KEY_CATEGORIA_NOMBRE = "catNombre";
	public static final String INTENT_KEY_CATEGORIA_COLOR = "catColor";
	public static final String INTENT_KEY_FECHA = "fecha";
	public static final String INTENT_KEY_TITULO = "titulo";
	public static final String INTENT_KEY_TEXTO = "texto";
	public static final String INTENT_KEY_ENLACE = "enlace";
	public static final String INTENT_KEY_IMAGEN = "imagen";

	/**
	 * Shared with AgendaActivity, which formats the date extra with this pattern so
	 * DATETIME_FORMAT can parse it here.
	 */
	public static final String DATETIME_PATTERN = "dd/MM/yyyy HH:mm:ss";
	private final static DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);

	private static final String DATE_PATTERN = "dd/MM/yyyy";
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);

	/**
	 * Month and weekday names come out in the device's default locale, since these formats are
	 * built without a Locale.
	 */
	private final static DateFormat DATE_MES_FORMAT = new SimpleDateFormat("MMMM");
	private final static DateFormat DATE_DIA_FORMAT = new SimpleDateFormat("d");
	/**
	 * Quoted parts are literal text, so the subtitle reads weekday, day, "de", month, ", a las"
	 * and then the time in 24-hour form.
	 */
	private final static DateFormat DATE_TEXTO_FORMAT = new SimpleDateFormat("EEEE, dd 'de' MMMM', a las' HH:mm");


	private MainApplication mainApplication;
	private Toolbar mToolbar;
	private Pie mPie;

	private TextView mTxtTitulo;
	private TextView mTxtSubTitulo;
	private WebView mTxtTexto;
	private TextView mTxtFechaDia;
	private TextView mTxtFechaMes;
	private ImageView mImgImagen;
	private View mVwFecha;
	private ProgressBar mProgressImagen;

	private Button btnEnlace;
	
	private DisplayImageOptions imageOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
		
		setContentView(R.layout.activity_agenda_detalle);
		
		mainApplication = (MainApplication) this.getApplication();
		
		if (mainApplication.reloadIdNeeded(this)) {
			return;
		}
		
		Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to show, so the activity closes at once.
		if (extras == null) {
			finish();
			return;
		}
		
		mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

		mTxtTitulo = findViewById(R.id.txt_titulo);
		mTxtSubTitulo = findViewById(R.id.txt_subtitulo);
		mTxtTexto = findViewById(R.id.web_texto);
		mVwFecha = findViewById(R.id.vw_fecha);
		mTxtFechaMes = findViewById(R.id.txt_item_fecha_mes);
		mTxtFechaDia = findViewById(R.id.txt_item_fecha_dia);

		mImgImagen = findViewById(R.id.img_imagen);
		mProgressImagen = findViewById(R.id.progress_imagen);

		btnEnlace = findViewById(R.id.btn_Enlace);

		// The loading drawable also stands in for an empty URI and for a failed load; images are
		// cached in memory and on disk, and EXIF orientation is applied.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
				.showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando)
				.showImageOnFail(R.drawable.item_listview_imagenes_cargando)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

        String id = extras.getString(INTENT_KEY_ID);

        Integer idCategoria = extras.getInt(INTENT_KEY_CATEGORIA_ID, 0);
        String nombreCategoria = extras.getString(INTENT_KEY_CATEGORIA_NOMBRE);
        String colorCategoria = extras.getString(INTENT_KEY_CATEGORIA_COLOR);

		String fecha = extras.getString(INTENT_KEY_FECHA);
		String titulo = extras.getString(INTENT_KEY_TITULO);
		String texto = extras.getString(INTENT_KEY_TEXTO);
		final String enlace = extras.getString(INTENT_KEY_ENLACE);
		String imagen = extras.getString(INTENT_KEY_IMAGEN);

		try {
			Date dateFecha = DATETIME_FORMAT.parse(fecha);

			// Takes the first three characters of the full month name as an abbreviation; a name
			// shorter than three characters would throw and land in the catch below.
			mTxtFechaMes.setText(DATE_MES_FORMAT.format(dateFecha).substring(0,3));
			mTxtFechaDia.setText(DATE_DIA_FORMAT.format(dateFecha));

			mTxtSubTitulo.setText(DATE_TEXTO_FORMAT.format(dateFecha));

		} catch (Exception ex) {
			ex.printStackTrace();
		}


		mTxtTitulo.setText(titulo);

		// The transparent background lets the layout show behind the HTML, and a null base URL
		// loads the text with about:blank as its base.
		mTxtTexto.setBackgroundColor(Color.TRANSPARENT);
		mTxtTexto.loadDataWithBaseURL(null, texto, "text/html", "utf-8", null);


		// An empty link hides the button; otherwise each click uses the captured enlace.
		if (Funciones.stringNullOrEmpty(enlace)) {
			btnEnlace.setVisibility(View.GONE);
		} else {
			btnEnlace.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String enlace2 = enlace;
	            	if( !enlace2.startsWith("http://") &&  !enlace2.startsWith("https://") )
	            		enlace2 = "http://" + enlace2;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace2));
					startActivity(browserIntent);
				}
			});
		}

		// colorCategoria must be a string Color.parseColor accepts, such as #RRGGBB. A missing or
		// unparsable colour leaves the colours as laid out.
		try {
			int iColorCategoria = Color.parseColor(colorCategoria);
			mVwFecha.setBackgroundColor(iColorCategoria);
			mTxtTitulo.setTextColor(iColorCategoria);
			mTxtSubTitulo.setTextColor(iColorCategoria);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		// The progress bar shows until the listener reports an outcome: completion only makes it
		// INVISIBLE, keeping its space, while failure or cancellation removes both the image and
		// the bar.
		if (!Funciones.stringNullOrEmpty(imagen)) {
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
				public void onLoadingComplete(String imageUri, View view,
											  Bitmap loadedImage) {
					mProgressImagen.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					mImgImagen.setVisibility(View.GONE);
					mProgressImagen.setVisibility(View.GONE);
				}
			});
		} else {
			mImgImagen.setVisibility(View.GONE);
			mProgressImagen.setVisibility(View.GONE);
		}



    }

	
}
