/*
 * Backs a list of webcams in which each row shows the name and capture time plus an image loaded
 * through Universal Image Loader, with a progress bar shown while it loads. Before each display,
 * the image URL is removed from both the memory and disk caches, so every bind downloads the
 * current picture. The cache options still apply to that load itself. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.peltario.appAstun.R;
import com.peltario.appAstun.webservice.model.Webcam;

import java.util.List;

public class WebcamsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<Webcam> webcams;
	private DisplayImageOptions imageOptions;

	public WebcamsAdapter(Context context, List<Webcam> webcams) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.webcams = webcams;

		// The same drawable serves as placeholder while loading, for an empty URI and on failure.
		// EXIF orientation data is honoured when decoding.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
				.showImageForEmptyUri(R.drawable.item_listview_imagenes_cargando)
				.showImageOnFail(R.drawable.item_listview_imagenes_cargando)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
	}

	/**
	 * With a null list one row is reported. getItem then returns null, and getView leaves that
	 * row's views as inflated.
	 */
	public int getCount() {
		if (webcams != null) return webcams.size();
		else return 1;
	}
	public Webcam getItem(int position) {
		if (webcams != null && webcams.size() >= position) return webcams.get(position);
		else return null;
	}

	public List<Webcam> getItems() {
		return webcams;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflation and view lookup happen only when no recycled view is given. Otherwise the holder
	 * comes back from the tag.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_webcam, parent, false);

			holder = new ViewHolder();

			holder.imagen = (ImageView) convertView.findViewById(R.id.item_imagen);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.item_imagen_progress);
			holder.nombre = (TextView) convertView.findViewById(R.id.item_nombre);
			holder.position = position;

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Webcam webcam = getItem(position);

		if (webcam != null) {
			// Name and capture time are joined by a single space.
			holder.nombre.setText(webcam.nombre + " " + webcam.fechaCaptura);

			if (webcam.ruta != null) {
				MemoryCacheUtils.removeFromCache(webcam.ruta, ImageLoader.getInstance().getMemoryCache());
				DiskCacheUtils.removeFromCache(webcam.ruta, ImageLoader.getInstance().getDiskCache());

				// The progress bar is made visible when loading starts and INVISIBLE, which keeps
				// its layout space, when loading fails, completes or is cancelled.
				ImageLoader.getInstance().displayImage(webcam.ruta, holder.imagen, imageOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progress.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progress.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progress.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.progress.setVisibility(View.INVISIBLE);
					}
				});
			}
		}

		return convertView;
	}

	/**
	 * Holds the row's views so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		ImageView imagen;
		ProgressBar progress;
		TextView nombre;
		int position;
	}
}
