/*
 * Lists webcams in a RecyclerView, with each row an image button and a name. On each bind, a
 * private AsyncTask opens the webcam URL, decodes the stream into a Bitmap and sets it on the
 * button. The holder keeps its last task so that a rebind can cancel it. Tapping the image starts
 * ImagenActivity with the name, path and capture time as extras.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.ImagenActivity;
import com.peltario.appAstun.webservice.model.Webcam;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class WebcamsMainAdapter extends RecyclerView.Adapter<WebcamsMainAdapter.WebcamsMainViewHolder> {

    public LayoutInflater inflater;
    public Context context;
    public Resources resources;
    public MainApplication mainApplication;
    public List<Webcam> recyclerList;

    public WebcamsMainAdapter(MainApplication mainApplication, Context ctx, List<Webcam> recyclerList) {
        this.context = ctx;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mainApplication = mainApplication;
        this.recyclerList = recyclerList;
        this.resources = ctx.getResources();
    }

    @Override
    public WebcamsMainAdapter.WebcamsMainViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.itemlist_webcam, viewGroup, false);
        WebcamsMainAdapter.WebcamsMainViewHolder holder = new WebcamsMainAdapter.WebcamsMainViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(WebcamsMainAdapter.WebcamsMainViewHolder holder, int i) {
        holder.bindTo(recyclerList.get(i), resources, i);
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    public class WebcamsMainViewHolder extends RecyclerView.ViewHolder {

        public ImageButton imgWebcam;
        public TextView txtNombre;
        /**
         * The most recent download started by this holder; null until the first bind.
         */
        private DownloadImageTask tareaImagen;

        public WebcamsMainViewHolder(View v) {
            super(v);
            imgWebcam = (ImageButton) v.findViewById(R.id.img_webcam);
            txtNombre = (TextView) v.findViewById(R.id.txt_nombre);
        }

        public void bindTo(final Webcam item, Resources resources, int position) {
            // A recycled row drops the previous webcam's image and its unfinished download.
            if (tareaImagen != null) {
                // cancel(false) does not interrupt a download already running, but a cancelled
                // AsyncTask skips onPostExecute, so its bitmap never reaches this button.
                tareaImagen.cancel(false);
            }
            imgWebcam.setImageBitmap(null);
            tareaImagen = new DownloadImageTask(imgWebcam);
            // item.ruta serves both as the download URL and as the path handed to ImagenActivity.
            tareaImagen.execute(item.ruta);
            txtNombre.setText(item.nombre);

            imgWebcam.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // The name, path and capture time travel as the extras "nombre", "ruta" and
                    // "fecha".
                    Intent intent = new Intent(context, ImagenActivity.class);
                    intent.putExtra("nombre", item.nombre);
                    intent.putExtra("ruta", item.ruta);
                    intent.putExtra("fecha", item.fechaCaptura);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Holds the button it will fill, and runs the download off the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageButton bmImage;

        public DownloadImageTask(ImageButton bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first argument is used. Any exception while opening or reading is logged and
         * leaves the result null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                // decodeStream also returns null when the data is not a decodable image.
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread. A null result leaves the button empty, since bindTo already
         * cleared it.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
