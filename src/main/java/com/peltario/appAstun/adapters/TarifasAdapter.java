/*
 * Feeds an expandable list of rate entries (Tarifa) in which each group is one entry with exactly
 * one child. The group row shows the entry's title in bold, a fixed icon and an indicator that is
 * selected while the group is expanded. The child row shows an optional image pager and the
 * entry's HTML text in a WebView. getGroup and getChild both read the same index of the list given
 * to the constructor, which is stored by reference as the adapter's only data source.
 */
package com.peltario.appAstun.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.peltario.appAstun.R;
import com.peltario.appAstun.views.AnimatedExpandableListView;
import com.peltario.appAstun.webservice.model.Tarifa;

import java.util.List;

public class TarifasAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

	private Context _context;
	/**
	 * Indexed by group position; its size is the group count.
	 */
	private List<Tarifa> tarifas;

	public TarifasAdapter(Context context, List<Tarifa> tarifas) {
		this._context = context;
		this.tarifas = tarifas;
	}

	/**
	 * childPosition is ignored: since every group has a single child, the child of group g is the
	 * same Tarifa as group g.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return tarifas.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Builds the one child row from the group's Tarifa, reusing convertView when the list hands
	 * one back.
	 */
	@Override
	public View getRealChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		final Tarifa tarifa = (Tarifa) getGroup(groupPosition);
		// Every backslash character is removed before the text is loaded as HTML, so for example
		// <p class=\"a\"> becomes <p class="a">.
		String texto = tarifa.texto.replace("\\", "");

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.itemlist_tarifas_content, null);
		}

		ViewPager pagerImages = (ViewPager) convertView.findViewById(R.id.detalle_galeria);

		// A missing or empty image list hides the pager. Otherwise a new ImagenesPagerAdapter is
		// set on each bind, so a recycled row never keeps the previous entry's images.
		if (tarifa.imagenes == null || tarifa.imagenes.size() == 0) {
			pagerImages.setVisibility(View.GONE);
		}
		else {
			pagerImages.setVisibility(View.VISIBLE);
			pagerImages.setAdapter(new ImagenesPagerAdapter(_context, tarifa.imagenes, 3));
		}

		WebView tvTexto = (WebView) convertView.findViewById(R.id.txt_texto);

		// setMixedContentMode exists only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
     tvTexto.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
}

		tvTexto.getSettings().setBlockNetworkImage( false );
		tvTexto.getSettings().setJavaScriptEnabled(true);
        tvTexto.getSettings().setDomStorageEnabled(true);
		tvTexto.loadDataWithBaseURL(null, texto, "text/html", "utf-8", null);
		// Links followed inside the page are handed to an ACTION_VIEW intent started from the
		// adapter's context. Returning true stops the WebView from loading the URL itself.
		tvTexto.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				_context.startActivity(i);
				return true;
			}
		});

        return convertView;
	}

	@Override
	public int getRealChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return tarifas.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return tarifas.size();
	}

	/**
	 * Ids are plain positions, which is why hasStableIds reports false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Tarifa tarifa = (Tarifa) getGroup(groupPosition);
		String titulo = tarifa.titulo;

		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.itemlist_tarifas_header, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		TextView txtIcono = (TextView) convertView.findViewById(R.id.txt_icono);

		txtIcono.setBackground(_context.getResources().getDrawable(R.drawable.ic_tarifas));

		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(titulo);

		ImageView imgGroup = (ImageView) convertView.findViewById(R.id.ivGroupIndicator);
		// The indicator's selected state mirrors the group's expansion, so a state-based drawable
		// can switch with it.
		imgGroup.setSelected(isExpanded);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
