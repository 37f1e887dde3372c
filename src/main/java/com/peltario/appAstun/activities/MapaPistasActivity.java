/*
 * Shows the ski-run map images from the configuration as swipeable pages, with one tab for each
 * map whose ruta is not empty. The tabs and the pager stay in sync in both directions: a page
 * change selects the matching tab, and selecting a tab moves the pager. The inner adapter loads
 * each image with Universal Image Loader into a zoomable TouchImageView and uses a loading
 * listener to toggle a progress bar. A button that opens MapaInteractivoActivity stays visible
 * only when the configuration enables the interactive map and gives it a non-empty URL.
 */
package com.peltario.appAstun.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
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
import com.peltario.appAstun.webservice.model.MapaPista;
import com.peltario.appAstun.webservice.model.RespuestaConfiguracion;

import java.util.ArrayList;
import java.util.List;

public class MapaPistasActivity extends BaseActivity {

    private MainApplication mainApplication;

    // Vistas
    private Toolbar mToolbar;
    private Pie mPie;

    /**
     * Number of pager pages. onCreate sets it once to the tab count, and the adapter's getCount
     * reads it.
     */
    private int tamano = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cambiar transición
        overridePendingTransition(R.anim.fade_in_animation, R.anim.fade_out_animation);

        setContentView(R.layout.activity_mapa_pistas);

        mainApplication = (MainApplication)getApplication();

        // When a reload is needed, nothing below runs: there are no tabs, no pager adapter and no
        // button handler.
        if (mainApplication.reloadIdNeeded(this)) {
            return;
        }

        // Obtener referencia a la toolbar
        mToolbar = Toolbar.getToolbar(this);
        mToolbar.setBtnUsuarioVisibility(View.GONE);

        // Obtener referencia al pie de página
        mPie = Pie.getPie(this);

        RespuestaConfiguracion.Resultado resultadoConfiguracion = mainApplication.resultadoConfiguracion;

        List<MapaPista> mapasPistas = resultadoConfiguracion.mapasPistas;

        // Crear tabs de categorías
        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        List<MapaPista> mapasConRuta = new ArrayList<>();

        // Maps with an empty ruta get neither a tab nor a page, so tab index i lines up with index
        // i in mapasConRuta, not in mapasPistas. For example, maps A, B (empty ruta) and C give
        // tabs A and C at positions 0 and 1.
        for (int i=0; i<mapasPistas.size();i++) {
            if (!mapasPistas.get(i).ruta.equals("")) {
                tabLayout.addTab(tabLayout.newTab().setText(mapasPistas.get(i).nombre));
                mapasConRuta.add(mapasPistas.get(i));
            }
        }

        // Page count used by the adapter, whose pages are the maps that got a tab.
        tamano = tabLayout.getTabCount();

        // Comprobar modo
        if (tabLayout.getTabCount() > 1) {
            // With more than one tab, the tab strip scrolls horizontally instead of squeezing the
            // tabs into the screen width.
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        // Crear adaptador del pager
        final ViewPager viewPager = (ViewPager)findViewById(R.id.pager_mapa_pistas);
        MapaPistasAdapter adapter = new MapaPistasAdapter(this, mapasConRuta);
        viewPager.setAdapter(adapter);
        // Swiping the pager moves the tab selection to the new page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Selecting a tab moves the pager to the same position. This works because tabs and pages
        // are built from the same filtered list, in the same order.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Botón con el mapa interactivo
        Button btnMapa = (Button)findViewById(R.id.btn_interactivo);
        
        // Se oculta si el mapa interactivo no está activo o no tiene URL
        final View viewMapa = findViewById(R.id.vw_interactivo);
        // Any exception while reading the interactive-map settings hides the button container,
        // just as a disabled map or an empty URL does.
        try{
            if (resultadoConfiguracion.mapaInteractivoActivo && !Funciones.stringNullOrEmpty(resultadoConfiguracion.mapaInteractivoUrl)) {
                btnMapa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intentMapa = new Intent(MapaPistasActivity.this, MapaInteractivoActivity.class);
                        MapaPistasActivity.this.startActivity(intentMapa);

                    }
                });
            } else {
                viewMapa.setVisibility(View.GONE);
            }
        }catch(Exception e){

            viewMapa.setVisibility(View.GONE);

        }
    }

    /**
     * Supplies one page per filtered map. Each page inflates its own layout and starts its own
     * image load.
     */
    public class MapaPistasAdapter extends PagerAdapter {

        private Context context;

        private LayoutInflater inflater;
        private List<MapaPista> mapas;
        private DisplayImageOptions imageOptions;

        public MapaPistasAdapter(Context context, List<MapaPista> mapas) {
            this.context = context;
            this.mapas = mapas;

            this.inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);

            // The loader shows a placeholder while loading and an error image for an empty URI or
            // a failed load. It caches on disk and applies the EXIF orientation.
            this.imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.item_listview_imagenes_cargando)
                    .showImageForEmptyUri(R.drawable.item_listview_imagenes_error)
                    .showImageOnFail(R.drawable.item_listview_imagenes_error)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
        }

        @Override
        public int getCount() {
            // Returns tamano rather than mapas.size(). Both are equal here because tamano counts
            // the same filtered maps that were passed in as mapas.
            if (mapas != null) {
                return tamano;
            } else {
                return 0;
            }
        }

        /**
         * Returns null when position is past the end of the list.
         */
        public MapaPista getItem(int position) {
            if (mapas != null && mapas.size() > position) {
                return mapas.get(position);
            } else {
                return null;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by its root view, which is the object that instantiateItem
            // returns.
            return ((View)object) == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MapaPista currentMapa = getItem(position);

            // The page is inflated without a parent and attached to the container further down.
            View itemView = inflater.inflate(R.layout.item_pager_mapa_pistas, null);

            TouchImageView mImageView = (TouchImageView)itemView.findViewById(R.id.imagen);
            final ProgressBar mProgress = (ProgressBar)itemView.findViewById(R.id.item_imagen_progress);

            // The listener shows the progress bar when loading starts. It hides it again when the
            // load fails, completes or is cancelled, so the bar never stays visible after a load
            // ends.
            ImageLoader.getInstance().displayImage(currentMapa.ruta, mImageView, imageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    mProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    mProgress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mProgress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    mProgress.setVisibility(View.INVISIBLE);
                }
            });

            // The view must be added to the container here. The pager matches pages through
            // isViewFromObject, which compares the returned object with its child views.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view undoes the addView from instantiateItem when the pager drops a
            // page.
            container.removeView((View) object);
        }
    }


}
