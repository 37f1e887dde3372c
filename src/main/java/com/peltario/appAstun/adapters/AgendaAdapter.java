/*
 * Binds a paged list of Agenda events to a RecyclerView and appends one footer row while the
 * loading state is set and not LOADED. setNetworkState is the only place the footer appears or
 * disappears: it compares the footer before and after the change and sends the matching insert,
 * remove or change notification, which getItemCount and getItemViewType then reflect. The view
 * types are the layout ids themselves, so onCreateViewHolder and onBindViewHolder switch on
 * exactly the values getItemViewType returns. AgendaViewHolder fills in the date, title, category
 * color and optional image, while ProgressViewHolder shows a spinner only while the state is
 * RUNNING.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltario.appAstun.MainApplication;
import com.peltario.appAstun.R;
import com.peltario.appAstun.objects.ListItemClickListener;
import com.peltario.appAstun.objects.NetworkState;
import com.peltario.appAstun.objects.Status;
import com.peltario.appAstun.webservice.model.Agenda;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class AgendaAdapter extends PagedListAdapter<Agenda, RecyclerView.ViewHolder> {

    /**
     * A null or LOADED value means no footer. Any other value adds one row after the last paged
     * item.
     */
    private NetworkState networkState;
    private LayoutInflater inflater;
    private Context context;
    private Resources resources;
    private MainApplication mainApplication;
    private ListItemClickListener itemClickListener;
    private DisplayImageOptions imageOptions;

    /**
     * Suppose there are 20 items. Going from RUNNING to LOADED drops the count from 21 to 20, so
     * notifyItemRemoved(getItemCount()) names position 20, where the footer was. Going from LOADED
     * to RUNNING raises the count to 21, so getItemCount() - 1 is 20, the new footer.
     */
    public void setNetworkState(NetworkState newNetworkState) {
        NetworkState previousState = this.networkState;
        boolean hadExtraRow = hasExtraRow();
        this.networkState = newNetworkState;
        boolean hasExtraRow = hasExtraRow();
        if (hadExtraRow != hasExtraRow) {
            if (hadExtraRow) {
                notifyItemRemoved(getItemCount());
            } else {
                notifyItemInserted(getItemCount() - 1);
            }
        } else if (hasExtraRow && previousState != newNetworkState) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    private static final String DATETIME_PATTERN = "dd/MM/yyyy";
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat(DATETIME_PATTERN);
    /**
     * These formatters are static and shared by every holder, and they format with the device's
     * default locale.
     */
    private static final DateFormat DATE_MES_FORMAT = new SimpleDateFormat("MMMM");
    private static final DateFormat DATE_DIA_FORMAT = new SimpleDateFormat("d");
    /**
     * Produces the weekday, a two-digit day, the literal "de", the full month name, then ", a las"
     * and a 24-hour time.
     */
    private static final DateFormat DATE_TEXTO_FORMAT = new SimpleDateFormat("EEEE, dd 'de' MMMM', a las' HH:mm");

    public AgendaAdapter(MainApplication mainApplication, Context context, ListItemClickListener itemClickListener) {
        super(Agenda.DIFF_CALLBACK);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.resources = context.getResources();
        this.mainApplication = mainApplication;
        this.itemClickListener = itemClickListener;

        // The same drawable covers loading, an empty URI and failure. Images are cached in memory
        // and on disk, and their EXIF orientation is taken into account.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_listview_imagenes_cargando) // resource or drawable
                .showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando) // resource or drawable
                .showImageOnFail(R.drawable.item_listview_imagenes_cargando) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        View v1;
        // viewType is a layout id returned by getItemViewType; any other value throws.
        if (viewType == R.layout.itemlist_agenda) {
            v1 = inflater.inflate(R.layout.itemlist_agenda, parent, false);
            viewHolder = new AgendaViewHolder(v1);
        } else if (viewType == R.layout.item_progressbar) {
            v1 = inflater.inflate(R.layout.item_progressbar, parent, false);
            viewHolder = new ProgressViewHolder(v1);
        } else {
            throw new IllegalArgumentException("unknown view type");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is no default branch because getItemViewType returns only these two ids.
        switch (getItemViewType(position)) {
            case R.layout.item_progressbar:
                ((ProgressViewHolder) holder).bindView(networkState);
                break;
            case R.layout.itemlist_agenda:
                ((AgendaViewHolder) holder).bindTo(getItem(position), imageOptions, itemClickListener);
                break;
        }
    }

    private boolean hasExtraRow() {
        return networkState != null && networkState != NetworkState.LOADED;
    }

    @Override
    public int getItemCount() {
        // With 20 paged items and a footer, this returns 21.
        return super.getItemCount() + (hasExtraRow() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the progress type, and only while a footer exists: with 20
        // items and RUNNING, that is position 20.
        if (hasExtraRow() && position == getItemCount() - 1) {
            return R.layout.item_progressbar;
        } else {
            return R.layout.itemlist_agenda;
        }
    }

    public static class AgendaViewHolder extends RecyclerView.ViewHolder {
        public View mVwItem;
        public View mVwFecha;
        public View mVwNombre;
        public TextView mTxtFechaMes;
        public TextView mTxtFechaDia;
        public TextView mTxtTitulo;
        public TextView mTxtSubtitulo;
        public ImageView mImgImagen;
        public ProgressBar mProgressImagen;

        public AgendaViewHolder(View itemView) {
            super(itemView);
            mVwItem = itemView.findViewById(R.id.vw_item);
            mVwFecha = itemView.findViewById(R.id.vw_fecha);
            mVwNombre = itemView.findViewById(R.id.vw_nombre);
            mTxtFechaMes = (TextView)itemView.findViewById(R.id.txt_item_fecha_mes);
            mTxtFechaDia = (TextView)itemView.findViewById(R.id.txt_item_fecha_dia);
            mTxtTitulo = (TextView) itemView.findViewById(R.id.txt_item_titulo);
            mTxtSubtitulo = (TextView) itemView.findViewById(R.id.txt_item_subtitulo);
            mImgImagen = (ImageView) itemView.findViewById(R.id.img_item_Imagen);
            mProgressImagen = (ProgressBar) itemView.findViewById(R.id.item_imagen_progress);
        }

        public void bindTo(Agenda agenda, DisplayImageOptions options, final ListItemClickListener itemClickListener) {
            // Takes the first three characters of the full month name in the default locale; with
            // Spanish, "enero" gives "ene".
            mTxtFechaMes.setText(DATE_MES_FORMAT.format(agenda.fecha).substring(0, 3));
            mTxtFechaDia.setText(DATE_DIA_FORMAT.format(agenda.fecha));
            mTxtTitulo.setText(agenda.titulo);
            mTxtSubtitulo.setText(DATE_TEXTO_FORMAT.format(agenda.fecha));

            // categoria.color must be a string Color.parseColor accepts, such as "#RRGGBB";
            // otherwise it throws IllegalArgumentException.
            int color = Color.parseColor(agenda.categoria.color);

            mVwNombre.setBackgroundColor(color);
            mVwFecha.setBackgroundColor(color);

            // Both start hidden so that a recycled holder does not keep showing the previous
            // event's image while the new one loads.
            mProgressImagen.setVisibility(View.INVISIBLE);
            mImgImagen.setVisibility(View.INVISIBLE);

            if(agenda.imagen != null) {
                // The bar appears when loading starts, and the image becomes visible only on
                // completion. On failure or cancel only the bar is hidden, so the image view stays
                // invisible instead of showing the fail drawable.
                ImageLoader.getInstance().displayImage(agenda.imagen, mImgImagen, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        mProgressImagen.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        mProgressImagen.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        mProgressImagen.setVisibility(View.INVISIBLE);
                        mImgImagen.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        mProgressImagen.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                // GONE rather than INVISIBLE, so an event without an image takes no space for it.
                mProgressImagen.setVisibility(View.GONE);
                mImgImagen.setVisibility(View.GONE);
            }

            mVwItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time with getAdapterPosition, so it
                        // follows moves made since binding; it can be RecyclerView.NO_POSITION
                        // (-1) while the item is being removed.
                        itemClickListener.onRetryClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }

        public void bindView(NetworkState networkState) {
            progressBar.setIndeterminate(true);

            // Only RUNNING shows the bar. Any other non-LOADED state keeps the footer row but
            // leaves it empty.
            if (networkState != null && networkState.getStatus() == Status.RUNNING) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
