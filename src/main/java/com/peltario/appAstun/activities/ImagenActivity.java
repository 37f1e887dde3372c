/*
 * Shows one image full screen in a zoomable TouchImageView, with a name and date, all taken from
 * the launching intent's extras. The image at "ruta" is loaded through Universal Image Loader with
 * memory and disk caching, and the progress bar is shown only while loading. When there are no
 * extras, or ruta is null or empty, the activity finishes at once.
 */
package com.peltario.appAstun.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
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
import com.peltario.appAstun.views.TouchImageView;

public class ImagenActivity extends BaseActivity {
    private TouchImageView mImage;
    private ProgressBar mProgressBar;
    private TextView txtNombre;
    private TextView txtFecha;

    private MainApplication mainApplication;

    private Toolbar mToolbar;
    private Pie mPie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);
        setContentView(R.layout.activity_imagen);

        mainApplication = (MainApplication) getApplication();
        // When reloadIdNeeded reports true, onCreate returns before any view is looked up or any
        // image is loaded.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);
        mPie = Pie.getPie(this);

        mProgressBar = (ProgressBar) findViewById(R.id.item_imagen_progress);
        mImage = (TouchImageView) findViewById(R.id.imagen);

        txtNombre = (TextView) findViewById(R.id.txt_nombre);
        txtFecha = (TextView) findViewById(R.id.txt_fecha);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String nombre = extras.getString("nombre");
            String ruta = extras.getString("ruta");
            String fecha = extras.getString("fecha");

            // The name and date are set only when there is an image path, so they never appear
            // without an image.
            if (!Funciones.stringNullOrEmpty(ruta)) {
                txtNombre.setText(nombre);
                txtFecha.setText(fecha);
            }

            if (!Funciones.stringNullOrEmpty(ruta)) {
                // The same placeholder drawable is used while loading, for an empty URI and on
                // failure; considerExifParams applies the EXIF orientation stored in the file.
                DisplayImageOptions optionsImages = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
                        .showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando)
                        .showImageOnFail(R.drawable.item_listview_imagenes_cargando)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();

                // Every listener callback except onLoadingStarted hides the progress bar, so it
                // disappears whether loading succeeds, fails or is cancelled.
                ImageLoader.getInstance().displayImage(ruta, mImage, optionsImages, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String ruta, View imageView, FailReason failReason) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

}
