/*
 * Shows a map image downloaded from the URL in the application's configuration, with pinch-zoom.
 * onCreate takes the MainApplication instance, and onCreateView starts a background download right
 * after hiding the image behind a progress bar. When the download ends, the image is shown and the
 * progress bar hidden, whether or not a bitmap arrived.
 */
package com.peltario.appAstun.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;

import java.io.InputStream;
import java.net.URL;

import uk.co.senab.photoview.PhotoViewAttacher;

public class QRMapaFragment extends Fragment {
    private Activity activity;
    private LayoutInflater inflater;
    private ImageView imgMapa;
    private ProgressBar cargando;

    private MainApplication mainApplication;

    public static QRMapaFragment newInstance() {
        return new QRMapaFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be MainApplication, and its
        // resultadoConfiguracion must be set before onCreateView reads mapaQRUrl.
        mainApplication = (MainApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;

        View vw = inflater.inflate(R.layout.fragment_qr_mapa, container, false);

        imgMapa = (ImageView) vw.findViewById(R.id.img_mapa);
        cargando = (ProgressBar) vw.findViewById(R.id.mapa_cargando);

        // The spinner stays up and the image hidden until onPostExecute swaps them.
        cargando.setVisibility(View.VISIBLE);
        imgMapa.setVisibility(View.GONE);
        new DownloadImageTask(imgMapa).execute(mainApplication.resultadoConfiguracion.mapaQRUrl);

        // The zoom handler is attached before the bitmap exists; a maximum scale of 5 allows
        // zooming up to five times. With parent interception off, drags at the image edge stay
        // with the image and are not handed to an enclosing scrolling view.
        PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imgMapa);
        photoAttacher.setMaximumScale(5f);
        photoAttacher.setAllowParentInterceptOnEdge(false);
        photoAttacher.update();

        return vw;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs off the main thread. Any failure to open or decode the stream is logged and yields
         * null; a stream that is not a decodable image also gives null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread; with a null result the image view is cleared but still made
         * visible, and the spinner is hidden in every case.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
            bmImage.setVisibility(View.VISIBLE);
            cargando.setVisibility(View.GONE);
        }
    }
}
