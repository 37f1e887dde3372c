/*
 * Shows restaurants as cards with name, schedule and an image downloaded from each restaurant's
 * imagen address on an AsyncTask. A tap on a card's select button is passed to the
 * ListItemClickListener given to the constructor, through onRetryClick with the row position.
 * Restaurants whose permitido flag is false stay in the list and are counted by getItemCount, but
 * their card is hidden. Each view holder keeps its own download task so a rebind can cancel the
 * previous one.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.webservice.model.Restaurante;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;

public class RestaurantesAdapter extends RecyclerView.Adapter<RestaurantesAdapter.RestaurantesViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    public Resources resources;
    public MainApplication mainApplication;
    public List<Restaurante> recyclerList;
    public String numero;
    /**
     * May be null; select-button taps are then ignored.
     */
    private ListItemClickListener itemClickListener;
    private String fecha;

    public RestaurantesAdapter(MainApplication mainApplication, Context context, List<Restaurante> restaurantes, String numero, String fecha, ListItemClickListener listItemClickListener) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
        this.recyclerList = restaurantes;
        this.numero = numero;
        this.itemClickListener = listItemClickListener;
        this.fecha = fecha;
    }

    @Override
    public RestaurantesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itemlist_restaurantes, parent, false);
        return new RestaurantesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RestaurantesViewHolder holder, final int position) {
        // The position passed here is the one captured by the select-button listener for this
        // bind.
        holder.bindTo(this.recyclerList.get(position), this.resources, position);
    }

    @Override
    public int getItemCount() {
        return this.recyclerList.size();
    }

    public class RestaurantesViewHolder extends RecyclerView.ViewHolder {
        public TextView txtNombre;
        public TextView txtHorario;
        public Button btnSeleccionar;
        public ImageView imgRestaurante;
        public CardView cVwRestaurante;
        /**
         * The last download started for this holder, kept so the next bind can cancel it.
         */
        private DownloadImageTask tareaImagen;

        public RestaurantesViewHolder(View itemView) {
            super(itemView);
            txtNombre = (TextView) itemView.findViewById(R.id.txt_nombre);
            txtHorario = (TextView) itemView.findViewById(R.id.txt_horario_hora);
            btnSeleccionar = (Button) itemView.findViewById(R.id.btn_seleccionar);
            imgRestaurante = (ImageView) itemView.findViewById(R.id.img_restaurate);
            cVwRestaurante = (CardView) itemView.findViewById(R.id.card_view_restaurante);
        }

        public void bindTo(final Restaurante restaurante, Resources resources, final int position){
            Date hoy = new Date();

            // The deprecated Date getters count months from 0 and years from 1900, hence the +1
            // and +1900. Day and month are not zero-padded, so the third month gives "3", not
            // "03".
            String fechaHoy = hoy.getDate() + "/" + (hoy.getMonth() + 1) + "/" + (hoy.getYear() + 1900);

            // Restaurants that are not permitido have their whole card hidden rather than being
            // left out of the list; the others show it.
            if (!restaurante.permitido) {
                cVwRestaurante.setVisibility(View.GONE);
            } else {
                cVwRestaurante.setVisibility(View.VISIBLE);
            }

            txtNombre.setText(restaurante.nombre);
            txtHorario.setText(restaurante.horario);
            // A new download task starts on every bind. Its result is written to the ImageView
            // held by this holder when the task finishes, unless a later bind has cancelled it.
            if (tareaImagen != null) {
                tareaImagen.cancel(false);
            }
            tareaImagen = new DownloadImageTask(imgRestaurante);
            tareaImagen.execute(restaurante.imagen);

            // A new listener replaces the old one on each bind, so the reported position is always
            // the one from the latest bind of this holder.
            btnSeleccionar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onRetryClick(v, position);
                    }
                }
            });

        }
    }

    /**
     * Fetches one image URL in the background and writes the decoded bitmap into the ImageView it
     * was built with.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is read; execute is always called with a single URL.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                // Any failure, such as a bad or null URL, a network error or undecodable data, is
                // caught and logged, and the task returns null.
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the image, so a failed download leaves the view empty rather
            // than showing a previous restaurant's image.
            bmImage.setImageBitmap(result);
        }
    }

}
