/*
 * Shows benefit entries in a list and opens one when its card is tapped. getView reuses rows
 * through a ViewHolder kept in the view tag and fills in the title, the date and the lead text.
 * When the item has a sponsor image URL, it loads that image asynchronously with Universal Image
 * Loader, and the loader's listener shows or hides the progress bar and the image. Tapping a card
 * calls abrirBeneficio, which marks the item read, updates the unread counter held by
 * MainApplication, reports the read mark to the web service on a background thread and starts
 * BeneficioDetalleActivity with the item's fields as extras.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.activities.BaseActivity;
import com.peltario.appAstun.activities.BeneficioDetalleActivity;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.Beneficio;
import com.peltario.appAstun.webservice.model.Contacto;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class BeneficiosAdapter extends BaseAdapter {
    private static final String DATETIME_PATTERN = "dd/MM/yyyy";
    /**
     * Used only to turn the date into text for the "fecha" extra, as two-digit day, two-digit
     * month and four-digit year separated by slashes.
     */
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference and not copied, so abrirBeneficio's change to leido lands on the caller's
     * objects.
     */
    private List<Beneficio> mDataset;
    private Resources resources;
    private DisplayImageOptions imageOptions;
    /**
     * Holds the app-wide unread counter and the persisted login and contact that abrirBeneficio
     * reads.
     */
    private MainApplication mainApplication;

    public BeneficiosAdapter(MainApplication mainApplication, Context context, List<Beneficio> mDataset) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.mDataset = mDataset;
        this.resources = context.getResources();

        this.mainApplication = mainApplication;

        // The same placeholder drawable covers loading, an empty URI and a failed load. Caching in
        // memory and on disk lets a row that scrolls back into view show its image without
        // fetching it again.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
                .showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando)
                .showImageOnFail(R.drawable.item_listview_imagenes_cargando)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public Beneficio getItem(int position) {
        // Returns null when the list is null or the position is past the last index, and getView
        // then leaves the row unfilled.
        if (mDataset != null && position <= mDataset.size() - 1)
            return mDataset.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids follow list order rather than identity.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {
        final ViewHolder holder;

        // A new row is inflated only when the list has no recycled view to offer. The holder
        // stored in the tag spares later calls the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_beneficio, viewgroup, false);

            holder = new ViewHolder();

            holder.mVwItem = view.findViewById(R.id.vw_item);
            holder.mTxtTitulo = view.findViewById(R.id.txt_be_titulo);
            holder.mTxtFecha = view.findViewById(R.id.txt_fecha);
            holder.cardDetalles = view.findViewById(R.id.card_beneficio);
            holder.mTxtEntradilla = view.findViewById(R.id.txt_be_entradilla);
            holder.mImgPatrocinador = view.findViewById(R.id.imagen);
            holder.mProgressImagen = view.findViewById(R.id.item_imagen_progress);
            holder.position = position;

            view.setTag(holder);

            // All-caps is set once at inflation and stays on the TextView when the row is reused.
            holder.mTxtTitulo.setAllCaps(true);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Beneficio beneficio = getItem(position);
        // With a null item, a recycled row keeps whatever the previous item left in it.
        if (beneficio != null) {

            if (beneficio.tipoId == 1) {
                int color = context.getResources().getColor(R.color.colorPrimary);

                holder.mTxtTitulo.setTextColor(color);
                holder.mTxtEntradilla.setTextColor(color);
            } else {
                int color = context.getResources().getColor(R.color.colorPrimary);

                holder.mTxtTitulo.setTextColor(color);
                holder.mTxtEntradilla.setTextColor(color);
            }

            holder.mTxtTitulo.setText(beneficio.titulo);

            final String strFecha = WebService.dateToString(beneficio.fecha);
            // Keeps only the text before the first space. If the web service string holds a date
            // followed by a time, only the date is shown.
            final String f[] = strFecha.split(" ");
            holder.mTxtFecha.setText(f[0]);

            holder.mTxtEntradilla.setText(beneficio.entradilla);

            // Both views are hidden before loading so that a reused row doesn't flash the previous
            // item's image. The listener makes them visible again.
            holder.mProgressImagen.setVisibility(View.INVISIBLE);
            holder.mImgPatrocinador.setVisibility(View.INVISIBLE);

            if (!Funciones.stringNullOrEmpty(beneficio.imagenPatrocinador)) {
                // Loading start shows the progress bar. Completion hides the bar and reveals the
                // image. Failure or cancellation hides only the bar, so the image stays invisible.
                ImageLoader.getInstance().displayImage(
                        beneficio.imagenPatrocinador, holder.mImgPatrocinador, imageOptions,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                holder.mProgressImagen.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                holder.mProgressImagen.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.mProgressImagen.setVisibility(View.INVISIBLE);
                                holder.mImgPatrocinador.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                holder.mProgressImagen.setVisibility(View.INVISIBLE);
                            }
                        }
                );
            } else {
                // GONE rather than INVISIBLE, so a row without a sponsor image takes no space for
                // it.
                holder.mProgressImagen.setVisibility(View.GONE);
                holder.mImgPatrocinador.setVisibility(View.GONE);
            }

            // Click al elemento
            holder.cardDetalles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time, and the listener is replaced on every
                    // bind so that a reused card opens its current item.
                    abrirBeneficio(position);
                }
            });
        }

        return view;
    }

    /**
     * Updates the read state first, then posts the read mark in the background, then navigates, so
     * the list and the counter are already current when the user returns.
     */
    public void abrirBeneficio(int position) {
        final Beneficio beneficio = mDataset.get(position);

        // Only the first open of an unread item decrements the counter and sends the broadcast, so
        // repeated taps can't count the same item twice.
        if (!beneficio.leido) {
            beneficio.leido = true;
            mainApplication.notificacionesSinLeer--;
            BaseActivity.doSendBroadcastBeneficiosSinLeer(context);
        }
        // Redraws the list after the read flag changes.
        notifyDataSetChanged();

        // Thread que marca el beneficio como leido en el webservice
        Thread readThread = new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread because it makes a network call. It returns without
                // calling the web service when there is no persisted login or its ticket is null
                // or empty.
                final RespuestaLogin.Resultado login = mainApplication.getLoginPersist();
                if (login == null || Funciones.stringNullOrEmpty(login.ticket))
                    return;
                final String ticket = login.ticket;
                final String tokenID = FirebaseInstanceId.getInstance().getToken();
                Contacto contacto = mainApplication.getContactoPersist();
                // The contact id is sent as null when no contact is persisted.
                final Integer contactoId = (contacto == null ? null : contacto.id);

                // webService
                WebService.beneficioLeido(ticket, tokenID, contactoId, beneficio.id);
            }
        };
        readThread.start();

        Intent i = new Intent(context, BeneficioDetalleActivity.class);

        i.putExtra("id", beneficio.id);
        i.putExtra("tipo", beneficio.tipoId);
        i.putExtra("titulo", beneficio.titulo);
        i.putExtra("entradilla", beneficio.entradilla);
        i.putExtra("texto", beneficio.texto);
        i.putExtra("codigo", beneficio.codigo);
        i.putExtra("imagen", beneficio.imagen);
        i.putExtra("imagen_patro", beneficio.imagenPatrocinador);
        // The date is passed already formatted as text, not as a date object.
        i.putExtra("fecha", DATETIME_FORMAT.format(beneficio.fecha));

        // The link extras are added only when a link exists, so the detail screen finds no
        // "enlace" or "enlaceT" keys otherwise.
        if (beneficio.enlace != null) {
            i.putExtra("enlace", beneficio.enlace.enlace);
            i.putExtra("enlaceT", beneficio.enlace.nombre);
        }

        context.startActivity(i);
    }

    // ViewHolder
    static class ViewHolder {
        /**
         * Views are looked up once per inflated row and reused on every later bind.
         */
        View mVwItem;
        TextView mTxtTitulo;
        TextView mTxtFecha;
        CardView cardDetalles;
        TextView mTxtEntradilla;
        ImageView mImgPatrocinador;
        ProgressBar mProgressImagen;
        int position;
    }

}
