/*
 * Feeds an animated expandable list in which each Servicio in the supplied list is a group. A
 * group's header shows its titulo and an icon chosen by id. Its single child shows an optional
 * image pager above a WebView that renders its texto as HTML. getGroup and getChild both index the
 * same list by group position, so the child row always describes its own group. Views are inflated
 * only when no recycled view is passed in, and every widget is reset on each call. Link taps
 * inside the WebView are handed to the system through an ACTION_VIEW intent.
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
import com.peltario.appAstun.webservice.model.Servicio;

import java.util.List;

public class ServiciosAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Used for inflating layouts, loading drawables and starting the activity that opens tapped
     * links.
     */
    private Context _context;
    /**
     * The caller's list is stored as given, so group count and content follow whatever that list
     * holds when the list asks.
     */
    private List<Servicio> servicios;

    public ServiciosAdapter(Context context, List<Servicio> servicios) {
        this._context = context;
        this.servicios = servicios;
    }

    @Override
    public View getRealChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

        // childPosition is ignored because each group has exactly one child, which is built from
        // the group's own Servicio.
        final Servicio servicio = (Servicio) getGroup(groupPosition);
        final String childTitle = servicio.texto;
        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.itemlist_servicios_content, null);
        }

        /*Galería de imágenes*/
        final ViewPager detalleGaleria = (ViewPager) convertView.findViewById(R.id.detalle_galeria);

        // A null image list and an empty one both hide the pager. Setting GONE explicitly matters
        // because a recycled view may still be visible from an earlier group.
        if(servicio.imagenes!=null && (servicio.imagenes.size() != 0)) {
            detalleGaleria.setVisibility(View.VISIBLE);
            detalleGaleria.setAdapter(new ImagenesPagerAdapter(_context, servicio.imagenes, 3));
        }else{
            detalleGaleria.setVisibility(View.GONE);
        }

        final WebView txtTexto = (WebView) convertView.findViewById(R.id.txt_texto);

        // setMixedContentMode only exists from Lollipop on, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txtTexto.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        txtTexto.getSettings().setBlockNetworkImage(false);
        txtTexto.getSettings().setJavaScriptEnabled(true);
        // texto is loaded as UTF-8 HTML with an empty base URL and no history URL.
        txtTexto.loadDataWithBaseURL("", childTitle, "text/html", "utf-8", null);
        // Returning true stops the WebView from navigating itself, so every link the content
        // triggers opens outside the app instead.
        txtTexto.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                _context.startActivity(intent);

                return true;
            }
        });

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Always one child, the detail view built in getRealChildView.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.servicios.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // With one child per group this is always 0.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {

        Servicio servicio = (Servicio) getGroup(groupPosition);
        String headerTitle = servicio.titulo;

        if (convertView == null) {

            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.itemlist_servicios_header, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        // Bold is applied on every bind so recycled headers look the same as fresh ones.
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);


        TextView txtIcono = (TextView) convertView
                .findViewById(R.id.txt_icono);

        // Three specific ids get their own icon drawable. Any other id falls back to ic_astun, so
        // a recycled header never keeps the previous group's icon.
        if(servicio.id == 10)
            txtIcono.setBackground(_context.getResources().getDrawable(R.drawable.ic_parking_blanco));
        else if(servicio.id == 4)
            txtIcono.setBackground(_context.getResources().getDrawable(R.drawable.ic_restaurante));
        else if(servicio.id == 13)
            txtIcono.setBackground(_context.getResources().getDrawable(R.drawable.ic_oficinajaca));
        else
            txtIcono.setBackground(_context.getResources().getDrawable(R.drawable.ic_astun));

        ImageView imgGroupIndicator = (ImageView) convertView
                .findViewById(R.id.ivGroupIndicator);

        //Establecemos si el grupo está seleccionado para modificar el estado de la flecha
        imgGroupIndicator.setSelected(isExpanded);

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.servicios.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.servicios.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds reports false, so ids do not follow items when
        // the list changes.
        return groupPosition;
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
