/*
 * Supplies image pages to a ViewPager from a list of Imagen records, loading each page's picture
 * from its ruta with Universal Image Loader. The display options are built once in the
 * constructor. They give a placeholder while loading and an error drawable for empty or failed
 * URIs, and they cache in memory and on disk with EXIF orientation applied. Each page's spinner is
 * shown when loading starts and hidden when loading completes, fails or is cancelled. getPageWidth
 * lets several images share the pager's width, up to maxPageSize at once.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.peltario.appAstun.R;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.webservice.model.Imagen;

import java.util.List;

public class ImagenesPagerAdapter extends PagerAdapter {
    private Context context;

    private List<Imagen> imagenes;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    private int maxPageSize;

    public ImagenesPagerAdapter(Context context, List<Imagen> imagenes, int maxPageSize) {

        this.context = context;
        this.imagenes = imagenes;
        this.maxPageSize = maxPageSize;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
                .showImageForEmptyUri(R.drawable.item_listview_imagenes_error)
                .showImageOnFail(R.drawable.item_listview_imagenes_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public int getCount() {
        return imagenes != null ? imagenes.size() : 0;
    }

    public Imagen getItem(int position) {
        // Returns null when the list is null or the position is past its end, which
        // instantiateItem then treats like an image with no ruta.
        return (imagenes != null && imagenes.size() > position) ? imagenes.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Imagen imagen = getItem(position);
        // Records without a ruta get no page view: null is returned and nothing is added to the
        // container.
        if (imagen != null && !Funciones.stringNullOrEmpty(imagen.ruta)) {
            View itemView = inflater.inflate(R.layout.item_pager_imagen, null);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.imagen);
            final ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.item_imagen_progress);

            ImageLoader.getInstance().displayImage(imagen.ruta, imageView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                    progress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                    progress.setVisibility(View.VISIBLE);
                }
            });

            // The page view itself is the key object: isViewFromObject matches it by identity, and
            // destroyItem casts it back to a View to remove it.
            container.addView(itemView);
            return itemView;
        } else {
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // Como máximo se muestran maxPageSize imágenes a la vez
        return imagenes.size() > maxPageSize ? 1f / maxPageSize : 1f / imagenes.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
