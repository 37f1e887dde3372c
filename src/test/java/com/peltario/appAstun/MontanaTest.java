/*
 * Robolectric tests that drive the mountain screens and check what they show: the grouped and
 * single-station snow reports with their today and weekend pages, runs and lifts, webcams, trail
 * maps, the interactive map and the emergency screen. Every test calls arrancar first. It then
 * reaches each screen through a start-screen button or a direct intent, and opens it with abrir.
 * Pager pages are read through pagina, which waits for the fragment the pager adds. Feed content
 * comes from servidor, and j12 rewrites a feed before the screen that reads it opens. The static
 * helpers at the end turn views into strings or resource ids so assertions stay compact.
 */
package com.peltario.appAstun;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.activities.EmergenciasActivity;
import com.peltario.appAstun.activities.ImagenActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.MapaInteractivoActivity;
import com.peltario.appAstun.activities.MapaPistasActivity;
import com.peltario.appAstun.activities.ParteNieveActivity;
import com.peltario.appAstun.activities.ParteNieveAgrupadoActivity;
import com.peltario.appAstun.activities.PistasRemontesActivity;
import com.peltario.appAstun.activities.PistasRemontesAgrupadoActivity;
import com.peltario.appAstun.activities.WebcamsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11-J18: snow reports, runs and lifts, webcams, trail maps, interactive map and emergencies, run from their start. */
public class MontanaTest extends PruebaApp {

    @Test
    public void j11ElParteAgrupadoMuestraAmbasEstacionesHoyYElFindeYAbreLasPistasDeLaElegida() {
        // Tapping the weather summary card on the start screen launches the grouped report, and
        // siguienteActividad yields the Intent that click started.
        arrancar().findViewById(R.id.card_meteo_resumen).performClick();
        ParteNieveAgrupadoActivity parte = abrir(siguienteActividad());
        TabLayout tabs = parte.findViewById(R.id.tab_layout);
        // The tabs are filled only after the data arrives, so the count is awaited before any page
        // is read; the two tabs are the today page and the weekend page.
        esperar(() -> tabs.getTabCount() == 2);
        assertEquals("Parte del día", tabs.getTabAt(0).getText());
        View hoy = pagina(parte, R.id.pager_parte_nieve, 0);
        // The grouped page shows both stations at once: txt_ast_estado and txt_cand_estado each
        // carry their own state.
        assertEquals("Abierta", texto(hoy, R.id.txt_ast_estado));
        assertEquals("Abierta", texto(hoy, R.id.txt_cand_estado));
        assertEquals("13 / 5 / 78.5 km", texto(hoy, R.id.txt_pistas) + " / " + texto(hoy, R.id.txt_remontes) + " / " + texto(hoy, R.id.txt_kilometros));
        // Each dato pair is the a/b string built by dato, so 6/8 means txt_d1 shows 6 and txt_d2
        // shows 8.
        assertEquals("6/8 3/3 39/45 80/150", dato(hoy, R.id.dato1_1) + " " + dato(hoy, R.id.dato1_2) + " " + dato(hoy, R.id.dato1_3) + " " + dato(hoy, R.id.dato1_4));
        assertEquals("Nieve polvo en cotas altas.", texto(hoy, R.id.txt_observaciones));
        assertEquals(View.GONE, hoy.findViewById(R.id.dato3_3).getVisibility());
        // getCreatedFromResId on the background tells which drawable resource the weather icon was
        // built from, here sol for today.
        assertEquals(R.drawable.sol, shadowOf(hoy.findViewById(R.id.vw_img_meteo).getBackground()).getCreatedFromResId());

        Spinner estaciones = hoy.findViewById(R.id.spinner_estaciones);
        assertEquals("Candanchú", estaciones.getItemAtPosition(1));
        // Selecting position 1 reloads the page for that station, and dato1_1 turning to 7/8 marks
        // that the refresh has reached the views.
        estaciones.setSelection(1);
        esperar(() -> dato(hoy, R.id.dato1_1).equals("7/8"));
        assertEquals("2/2 0/1", dato(hoy, R.id.dato2_3) + " " + dato(hoy, R.id.dato3_3));
        // The run list is read by child index, so getChildAt(1) is the second row of vw_list.
        assertEquals("Tobazo(Cota 1560)", texto(((ViewGroup) hoy.findViewById(R.id.vw_list)).getChildAt(1), R.id.txt_nombre));

        View finde = pagina(parte, R.id.pager_parte_nieve, 1);
        // On the weekend page the data block is visible, and its weather text and icon (nieve)
        // differ from today's.
        assertEquals(View.VISIBLE, finde.findViewById(R.id.vw_datos).getVisibility());
        assertEquals("Niebla, viento moderado por la tarde.", texto(finde, R.id.txt_meteo));
        assertEquals(R.drawable.nieve, shadowOf(finde.findViewById(R.id.vw_img_meteo).getBackground()).getCreatedFromResId());

        // The spinner is still on position 1, so the runs button passes estacion 1, and
        // esPrevision false because this is the today page.
        hoy.findViewById(R.id.boton_pistas_remontes2).performClick();
        Intent intent = siguienteActividad();
        assertEquals(1, intent.getIntExtra("estacion", -1));
        assertFalse(intent.getBooleanExtra("esPrevision", true));
        PistasRemontesAgrupadoActivity pistas = abrir(intent);
        // Page 1 of the runs-and-lifts pager is the lift page; its total reads 2/3 for station 1.
        View remontes = pagina(pistas, R.id.pager_pistas_remones, 1);
        assertEquals("2/3", texto(remontes, R.id.txt_total_remontes));
    }

    @Test
    public void j12LasPistasAgrupadasMuestranLaEstacionElegidaPorColoresYSusRemontes() {
        arrancar();
        // The grouped weekend feed is served with every id="1" nombre="Abierta" occurrence swapped
        // for id 2 with a closed label, because String.replace changes all matches.
        servidor.setParte("agrupado_finde", parte("agrupado_finde").replace("id=\"1\" nombre=\"Abierta\"", "id=\"2\" nombre=\"Cerrada por viento\""));
        // The screen is opened directly with estacion 0 and esPrevision true, and the assertions
        // below show it reads the weekend feed just altered.
        PistasRemontesAgrupadoActivity pistas = abrir(new Intent(app, PistasRemontesAgrupadoActivity.class)
                .putExtra("estacion", 0).putExtra("esPrevision", true));
        View colores = pagina(pistas, R.id.pager_pistas_remones, 0);
        assertEquals("Estación Cerrada por viento", texto(colores, R.id.txt_estacion_estado));
        // A state other than open is drawn in the pn_otros colour.
        assertEquals(app.getColor(R.color.pn_otros), ((TextView) colores.findViewById(R.id.txt_estacion_estado)).getCurrentTextColor());
        ExpandableListView lista = colores.findViewById(R.id.pistas_list);
        ExpandableListAdapter grupos = lista.getExpandableListAdapter();
        // The grouped view has five colour groups: index 2 is red runs and index 4 itineraries,
        // and each header states its open count.
        assertEquals(5, grupos.getGroupCount());
        View rojas = grupos.getGroupView(2, false, null, lista);
        assertEquals("Pistas rojas: 1 Abiertas", texto(rojas, R.id.lblListHeader));
        assertEquals(app.getColor(R.color.pn_pistas_rojas), ((ColorDrawable) rojas.getBackground()).getColor());
        assertEquals("Itinerarios: 1 Abiertos", texto(grupos.getGroupView(4, false, null, lista), R.id.lblListHeader));
        // getChildView of group 2 gives one view whose vw_lista holds one row per run, three here.
        ViewGroup filas = grupos.getChildView(2, 0, true, null, lista).findViewById(R.id.vw_lista);
        assertEquals(3, filas.getChildCount());
        assertEquals("Raca 1700", texto(filas.getChildAt(2), R.id.txt_nombre) + " " + texto(filas.getChildAt(2), R.id.txt_calidad));
        // The espesor icon of each row shows its state: row 1 uses pn_abierto and row 2
        // pn_cerrado.
        assertEquals(R.drawable.pn_abierto, recurso(filas.getChildAt(1).findViewById(R.id.txt_espesor)));
        assertEquals(R.drawable.pn_cerrado, recurso(filas.getChildAt(2).findViewById(R.id.txt_espesor)));

        ViewGroup remontes = pagina(pistas, R.id.pager_pistas_remones, 1).findViewById(R.id.lv_remontes);
        // The lift list has six child views, and the name and type icon of each are checked by
        // index.
        assertEquals(6, remontes.getChildCount());
        assertEquals("Base", texto(remontes.getChildAt(1), R.id.txt_nombre));
        assertEquals("Cinta Debutantes", texto(remontes.getChildAt(2), R.id.txt_nombre));
        assertEquals(R.drawable.ic_cinta, recurso(remontes.getChildAt(2).findViewById(R.id.img_tipo)));
        assertEquals(R.drawable.ic_teleski, recurso(remontes.getChildAt(3).findViewById(R.id.img_tipo)));
        assertEquals("Sarrios", texto(remontes.getChildAt(4), R.id.txt_nombre));
        assertEquals(R.drawable.ic_telesilla_4, recurso(remontes.getChildAt(5).findViewById(R.id.img_tipo)));
    }

    @Test
    public void j13YJ14ElParteDeUnaEstacionMuestraHoyYElFindeYAbreSusPistasYRemontes() {
        arrancar();
        // Opened with no extras, the single-station report shows one station's state and values.
        ParteNieveActivity parte = abrir(new Intent(app, ParteNieveActivity.class));
        TabLayout tabs = parte.findViewById(R.id.tab_layout);
        esperar(() -> tabs.getTabCount() == 2);
        View hoy = pagina(parte, R.id.pager_parte_nieve, 0);
        assertEquals("Estación Abierta", texto(hoy, R.id.txt_estacion_estado));
        // dato3_3 is part of the expected values on this screen and reads 1/1.
        assertEquals("6/8 3/3 39/45 1/1", dato(hoy, R.id.dato1_1) + " " + dato(hoy, R.id.dato1_2) + " " + dato(hoy, R.id.dato1_3) + " " + dato(hoy, R.id.dato3_3));
        assertEquals("Soleado durante el día, viento flojo.", texto(hoy, R.id.txt_meteo));
        View finde = pagina(parte, R.id.pager_parte_nieve, 1);
        assertEquals("Previsión para el fin de semana", texto(finde, R.id.txt_fecha_emision));
        assertEquals("Niebla, viento moderado por la tarde.", texto(finde, R.id.txt_meteo));

        // This screen uses boton_pistas_remontes, while the grouped today page uses
        // boton_pistas_remontes2.
        hoy.findViewById(R.id.boton_pistas_remontes).performClick();
        PistasRemontesActivity pistas = abrir(siguienteActividad());
        ViewPager pager = pistas.findViewById(R.id.pager_pistas_remones);
        // The pager's adapter is set only after the data loads, so its pages are not searched for
        // before that.
        esperar(() -> pager.getAdapter() != null);
        ExpandableListView lista = pagina(pistas, R.id.pager_pistas_remones, 0).findViewById(R.id.pistas_list);
        // The single-station view has four run groups, against five on the grouped screen.
        assertEquals(4, lista.getExpandableListAdapter().getGroupCount());
        ViewGroup remontes = pagina(pistas, R.id.pager_pistas_remones, 1).findViewById(R.id.lv_remontes);
        assertEquals("Cinta Debutantes", texto(remontes.getChildAt(2), R.id.txt_nombre));
        assertEquals(R.drawable.ic_cinta, recurso(remontes.getChildAt(2).findViewById(R.id.img_tipo)));
        assertEquals(R.drawable.ic_teleski, recurso(remontes.getChildAt(3).findViewById(R.id.img_tipo)));
        assertEquals(R.drawable.ic_telesilla_4, recurso(remontes.getChildAt(5).findViewById(R.id.img_tipo)));
    }

    @Test
    public void j15LasWebcamsMuestranSusImagenesYUnaSeAbreEnGrande() {
        // btn_2_izq on the start screen opens the webcams.
        arrancar().findViewById(R.id.btn_2_izq).performClick();
        WebcamsActivity webcams = abrir(siguienteActividad());
        ListView lista = webcams.findViewById(R.id.vw_lista);
        // populateItems makes the shadow ListView build its rows so getChildCount can count them,
        // three here.
        shadowOf(lista).populateItems();
        assertEquals(3, lista.getChildCount());
        View fila = lista.getChildAt(1);
        // startsWith leaves room for any text that follows the name in the row.
        assertTrue(texto(fila, R.id.item_nombre).startsWith("Ibón de Truchas "));
        // recurso returns -1 for a bitmap rather than a resource, so the wait ends once the
        // downloaded webcam image is set.
        esperar(() -> recurso(fila.findViewById(R.id.item_imagen)) == -1);

        // Clicking row 1 passes the image path as ruta; only its end is fixed, because the base
        // comes from servidor.
        shadowOf(lista).performItemClick(1);
        Intent intent = siguienteActividad();
        assertTrue(intent.getStringExtra("ruta").endsWith("/img/webcam_truchas.png"));
        ImagenActivity imagen = abrir(intent);
        assertEquals("Ibón de Truchas", texto(imagen.getWindow().getDecorView(), R.id.txt_nombre));
        esperar(() -> recurso(imagen.findViewById(R.id.imagen)) == -1);
        // Once the large image is set, the progress view is INVISIBLE.
        assertEquals(View.INVISIBLE, imagen.findViewById(R.id.item_imagen_progress).getVisibility());
    }

    @Test
    public void j16LosMapasDePistasTienenUnaPestanaYUnaPaginaPorMapaConRuta() {
        arrancar().findViewById(R.id.btn_2_der).performClick();
        MapaPistasActivity mapas = abrir(siguienteActividad());
        TabLayout tabs = mapas.findViewById(R.id.tab_layout);
        ViewPager pager = mapas.findViewById(R.id.pager_mapa_pistas);
        // The adapter is cast to the activity's own class so each page's nombre can be read.
        MapaPistasActivity.MapaPistasAdapter paginas = (MapaPistasActivity.MapaPistasAdapter) pager.getAdapter();
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, paginas.getCount());
        // Tab i and page i must carry the same name, which keeps tabs and pages in step.
        for (int i = 0; i < 2; i++) {
            assertEquals(tabs.getTabAt(i).getText(), paginas.getItem(i).nombre);
        }
        assertEquals("Candanchú", tabs.getTabAt(1).getText());
        // pager.getChildAt(1) is the second page view the pager holds; its image must end up as a
        // downloaded bitmap.
        ImageView imagen = pager.getChildAt(1).findViewById(R.id.imagen);
        esperar(() -> recurso(imagen) == -1);
    }

    @Test
    public void j17ElMapaInteractivoCargaSuUrlSoloSiEstaActivo() {
        MainActivity main = arrancar();
        main.findViewById(R.id.btn_2_der).performClick();
        MapaPistasActivity mapas = abrir(siguienteActividad());
        mapas.findViewById(R.id.btn_interactivo).performClick();
        MapaInteractivoActivity interactivo = abrir(siguienteActividad());
        WebView web = interactivo.findViewById(R.id.web_mapa);
        // The WebView must load exactly the URL held in the shared app configuration.
        assertEquals(((MainApplication) app).resultadoConfiguracion.mapaInteractivoUrl, shadowOf(web).getLastLoadedUrl());

        ((MainApplication) app).resultadoConfiguracion.mapaInteractivoActivo = false;
        // After mapaInteractivoActivo is cleared on the shared app object, only a newly opened
        // trail-map screen is checked, and it hides vw_interactivo.
        main.findViewById(R.id.btn_2_der).performClick();
        assertEquals(View.GONE, abrir(siguienteActividad()).findViewById(R.id.vw_interactivo).getVisibility());
    }

    @Test
    public void j18EmergenciasMuestraYEnviaLaPosicionYLlamaAlRescate() {
        MainActivity main = arrancar();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and a fix is prepared before the screen opens; setTime
        // stamps the fix with the current clock.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location posicion = new Location(LocationManager.GPS_PROVIDER);
        posicion.setLatitude(42.8096);
        posicion.setLongitude(-0.5234);
        posicion.setTime(System.currentTimeMillis());
        // This is the upload count before the screen opens, the baseline for the wait below.
        int enviadas = servidor.getUbicaciones();

        main.findViewById(R.id.btn_emergencias).performClick();
        EmergenciasActivity emergencias = abrir(siguienteActividad());
        // Until a fix arrives, the loading view is the one shown.
        assertEquals(View.VISIBLE, emergencias.findViewById(R.id.vw_posicion_cargando).getVisibility());
        shadowOf(gps).simulateLocation(posicion);
        esperar(() -> emergencias.findViewById(R.id.vw_posicion_ok).getVisibility() == View.VISIBLE);
        // Worked example: 42.8096 gives 42°, then 0.8096×60 = 48.576 gives 48', and 0.576×60 =
        // 34.56 gives 34.56"; the negative longitude is W, with 0.5234×60 = 31.404 giving 31' and
        // 0.404×60 = 24.24 giving 24.24".
        assertEquals("N 42° 48' 34.56\" W 0° 31' 24.24\"", texto(emergencias.getWindow().getDecorView(), R.id.txt_latitud) + " " + texto(emergencias.getWindow().getDecorView(), R.id.txt_longitud));
        // The start's own request takes this fix too, so two uploads show that the screen sent it
        esperar(() -> servidor.getUbicaciones() >= enviadas + 2);

        emergencias.findViewById(R.id.btn_llamar).performClick();
        Intent llamada = shadowOf(emergencias).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // The call button starts ACTION_DIAL with tel:112; the test checks only the action and
        // data.
        assertEquals("tel:112", llamada.getDataString());
    }

    @Test
    public void j18SinPermisoOConLaUbicacionApagadaSeExplica() {
        arrancar();
        // With fine location denied, the screen shows its no-permission view.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EmergenciasActivity sinPermiso = abrir(new Intent(app, EmergenciasActivity.class));
        assertEquals(View.VISIBLE, sinPermiso.findViewById(R.id.vw_posicion_no).getVisibility());
        sinPermiso.findViewById(R.id.btn_permiso_ubicacion).performClick();
        // The permission button requests two permissions in a single request.
        assertTrue(shadowOf(sinPermiso).getLastRequestedPermission().requestedPermissions.length == 2);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted but the GPS provider disabled, the disabled view shows instead,
        // and its button opens the system location settings.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        EmergenciasActivity apagada = abrir(new Intent(app, EmergenciasActivity.class));
        assertEquals(View.VISIBLE, apagada.findViewById(R.id.vw_posicion_deshabilitada).getVisibility());
        apagada.findViewById(R.id.btn_activar_ubicacion).performClick();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(apagada).getNextStartedActivity().getAction());
    }

    /** The XML a feed of the server stand-in serves now. */
    protected String parte(String nombre) {
        // Reads the feed through the app's ParteNieve.getXml at servidor's base URL plus
        // /feeds/<nombre>.xml, so j12 can edit the current text and serve it back.
        return com.peltario.appAstun.objects.ParteNieve.getXml(servidor.getUrlBase() + "/feeds/" + nombre + ".xml");
    }

    /** The view of a page of a FragmentPagerAdapter, once the activity's thread has set it. */
    static View pagina(FragmentActivity actividad, int pager, int posicion) {
        // FragmentPagerAdapter tags each fragment as android:switcher:<pager id>:<position>, so
        // page 1 of pager_parte_nieve is found by the tag ending in :1.
        String etiqueta = "android:switcher:" + pager + ":" + posicion;
        esperar(() -> actividad.getSupportFragmentManager().findFragmentByTag(etiqueta) != null);
        return actividad.getSupportFragmentManager().findFragmentByTag(etiqueta).getView();
    }

    static String texto(View raiz, int id) {
        // The view must be a TextView; any other view type throws ClassCastException.
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** The two numbers a ParteNieveDato view shows, as "a/b". */
    static String dato(View raiz, int id) {
        View dato = raiz.findViewById(id);
        // For dato1_1 with txt_d1 6 and txt_d2 8, this returns 6/8.
        return texto(dato, R.id.txt_d1) + "/" + texto(dato, R.id.txt_d2);
    }

    /** The drawable resource an image shows (-1 for a downloaded bitmap). */
    static int recurso(View imagen) {
        // getCreatedFromResId reports the resource id the drawable was built from.
        return shadowOf(((ImageView) imagen).getDrawable()).getCreatedFromResId();
    }
}
