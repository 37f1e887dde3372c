/*
 * Robolectric tests for the screens that show web pages, the static pages, rates and services.
 * Robolectric's WebView loads nothing, so the tests read the last URL or HTML handed to it. They
 * call the WebViewClient callbacks by hand to stand for page starts, finishes and link taps.
 * Screens that need a logged-in user and a card start LoginActivity and SkipassSeleccionaActivity
 * for a result. pasarLoginYTarjeta builds those activities, drives them and feeds their results
 * back to the waiting screen, and pulsar answers a screen's confirmation dialog. Expected signed
 * URLs are built with the app's own Funciones hash methods, so the tests check which values go
 * into the hash, not the hash itself.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.peltario.appAstun.activities.AbonosActivity;
import com.peltario.appAstun.activities.AlojamientosActivity;
import com.peltario.appAstun.activities.EncuestaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.PaginaEstaticaActivity;
import com.peltario.appAstun.activities.ServiciosActivity;
import com.peltario.appAstun.activities.SkiPirineosActivity;
import com.peltario.appAstun.activities.SkiPirineosBannerActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.activities.SnowTracksActivity;
import com.peltario.appAstun.activities.SocialActivity;
import com.peltario.appAstun.activities.TarifasActivity;
import com.peltario.appAstun.activities.TiendaActivity;
import com.peltario.appAstun.activities.WebViewActivity;
import com.peltario.appAstun.funciones.Funciones;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19-J29: the web-page screens, the static pages, rates and services. */
public class PaginasTest extends PruebaApp {

    /**
     * The card value that the signed URLs carry as t after the login used in these tests; it is
     * also the second argument given to getHashUrlPaso2.
     */
    private static final String ANA = "01161470935355256345618";

    @Test
    public void snowTracksPideLoginYTarjetaYCargaLaPaginaFirmada() {
        arrancar();
        SnowTracksActivity snow = abrir(new Intent(app, SnowTracksActivity.class));
        WebView web = snow.findViewById(R.id.web_snowtracks);
        // The page stays hidden until both the login and the card pick are done.
        assertEquals(View.GONE, web.getVisibility());

        pasarLoginYTarjeta(snow, "ana.perez@correo.es", "Nieve2026");

        // u is 1 for this user, and h is computed from u and the card with getHashUrlPaso2, the
        // same call the screen must make.
        assertEquals("https://www.estacion-esqui.example/recargasApp/Snowtracks.aspx?u=1&t=" + ANA
                + "&h=" + Funciones.getHashUrlPaso2("1", ANA), shadowOf(web).getLastLoadedUrl());
        // The finish callback is fired by hand; only then does the WebView show and the loading
        // view turn INVISIBLE.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.INVISIBLE, snow.findViewById(R.id.vw_cargando).getVisibility());
    }

    @Test
    public void snowTracksSeCierraSiSeCancelaElLoginOLaTarjeta() {
        arrancar();
        SnowTracksActivity snow = abrir(new Intent(app, SnowTracksActivity.class));
        ShadowActivity.IntentForResult login = shadowOf(snow).getNextStartedActivityForResult();
        // Cancelling the login closes the screen at once.
        shadowOf(snow).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(snow.isFinishing());

        // Ya identificado, el login pasa solo; la tarjeta sin elegir cierra la pantalla.
        entrar("ana.perez@correo.es", "Nieve2026");
        snow = abrir(new Intent(app, SnowTracksActivity.class));
        login = shadowOf(snow).getNextStartedActivityForResult();
        // The LoginActivity built from the captured intent finishes during setup, and its own
        // result code is handed back to the screen.
        LoginActivity pasa = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        assertTrue(pasa.isFinishing());
        shadowOf(snow).receiveResult(login.intent, shadowOf(pasa).getResultCode(), null);
        ShadowActivity.IntentForResult tarjeta = shadowOf(snow).getNextStartedActivityForResult();
        assertEquals(SkipassSeleccionaActivity.class.getName(), tarjeta.intent.getComponent().getClassName());
        // The screen waits on the card picker without finishing; cancelling the picker closes it
        // before any URL reaches the WebView.
        assertFalse(snow.isFinishing());
        shadowOf(snow).receiveResult(tarjeta.intent, Activity.RESULT_CANCELED, null);
        assertTrue(snow.isFinishing());
        assertNull(shadowOf((WebView) snow.findViewById(R.id.web_snowtracks)).getLastLoadedUrl());
    }

    @Test
    public void skiPirineosYSuBannerCarganSuPaginaYDesvianTelefonoYCorreo() {
        arrancar();
        SkiPirineosActivity ski = abrir(new Intent(app, SkiPirineosActivity.class));
        ShadowWebView web = shadowOf((WebView) ski.findViewById(R.id.webview_ski_pirineos));
        // The start page is an https login with the abrirapp fragment; its host is not fixed by
        // the test.
        assertTrue(web.getLastLoadedUrl().startsWith("https://") && web.getLastLoadedUrl().endsWith("/login#abrirapp"));
        WebView vista = ski.findViewById(R.id.webview_ski_pirineos);
        // A true return means the client handled the link itself, here by loading it into the same
        // view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(vista, "https://otra.example/"));
        assertEquals("https://otra.example/", web.getLastLoadedUrl());

        SkiPirineosBannerActivity banner = abrir(new Intent(app, SkiPirineosBannerActivity.class));
        WebView bv = banner.findViewById(R.id.webview_ski_pirineos_banner);
        String inicio = servidor.getUrlBase() + "/paginas/banner_portada.html";
        assertEquals(inicio, shadowOf(bv).getLastLoadedUrl());
        // tel: links open the dialer and mailto: links open a chooser, and neither replaces the
        // banner page, as the unchanged last URL shows.
        shadowOf(bv).getWebViewClient().shouldOverrideUrlLoading(bv, "tel:+34900000000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(banner).getNextStartedActivity().getAction());
        shadowOf(bv).getWebViewClient().shouldOverrideUrlLoading(bv, "mailto:contacto@soporte.example");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(banner).getNextStartedActivity().getAction());
        assertEquals(inicio, shadowOf(bv).getLastLoadedUrl());
        shadowOf(bv).getWebViewClient().shouldOverrideUrlLoading(bv, "tel:+34911111111");
        // The dial intent keeps the exact tel: address it was given.
        assertEquals("tel:+34911111111", shadowOf(banner).getNextStartedActivity().getDataString());
        assertEquals(inicio, shadowOf(bv).getLastLoadedUrl());
    }

    @Test
    public void redesSocialesDesdeElInicioMuestraLaPaginaAlTerminar() {
        MainActivity main = arrancar();
        // btn_4_izq on the start screen opens the social page.
        main.findViewById(R.id.btn_4_izq).performClick();
        SocialActivity social = abrir(siguienteActividad());
        WebView web = social.findViewById(R.id.web_social);
        assertEquals("https://www.estacion-esqui.example/recargasapp/social/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());

        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The page shows only after the finish callback, and the loading text then goes GONE.
        esperar(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, social.findViewById(R.id.txt_cargando).getVisibility());
    }

    @Test
    public void encuestaAlojamientosYAbonosCarganSuPagina() {
        arrancar();
        EncuestaActivity encuesta = abrir(new Intent(app, EncuestaActivity.class));
        assertEquals("https://www.resort.example/recargasapp/encuesta.aspx",
                shadowOf((WebView) encuesta.findViewById(R.id.web_view_encuesta)).getLastLoadedUrl());

        AbonosActivity abonos = abrir(new Intent(app, AbonosActivity.class));
        WebView av = abonos.findViewById(R.id.webview_abonos);
        assertEquals("https://www.estacion.example/abonos/", shadowOf(av).getLastLoadedUrl());
        // Links inside the season-pass page load in the same view.
        shadowOf(av).getWebViewClient().shouldOverrideUrlLoading(av, "https://www.estacion.example/abonos/temporada");
        assertEquals("https://www.estacion.example/abonos/temporada", shadowOf(av).getLastLoadedUrl());

        AlojamientosActivity aloja = abrir(new Intent(app, AlojamientosActivity.class));
        WebView wv = aloja.findViewById(R.id.webview_alojamientos);
        assertEquals("https://www.alojamientos.example/", shadowOf(wv).getLastLoadedUrl());
        // A tel: link on the lodging page opens the dialer and also finishes the screen.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:+34900000000");
        assertEquals(Intent.ACTION_DIAL, shadowOf(aloja).getNextStartedActivity().getAction());
        assertTrue(aloja.isFinishing());
    }

    /** The survey and season-pass pages are https: no http sub-resource gets into them. */
    @Test
    public void encuestaYAbonosNoAdmitenContenidoMixto() {
        arrancar();
        WebView encuesta = abrir(new Intent(app, EncuestaActivity.class)).findViewById(R.id.web_view_encuesta);
        WebView abonos = abrir(new Intent(app, AbonosActivity.class)).findViewById(R.id.webview_abonos);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, encuesta.getSettings().getMixedContentMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, abonos.getSettings().getMixedContentMode());
    }

    @Test
    public void tiendaFirmaLaSesionYPideLoginYTarjetaCuandoLaPaginaLoPide() {
        arrancar();
        TiendaActivity tienda = abrir(new Intent(app, TiendaActivity.class));
        WebView web = tienda.findViewById(R.id.web_tienda);
        // Without a login, u is empty and h is getHashUrlPaso1 of the empty string.
        assertEquals("https://tienda.example/recargasapp/appsesion.aspx?u=&h=" + Funciones.getHashUrlPaso1(""),
                shadowOf(web).getLastLoadedUrl());

        // Starting the login-and-card address shows the loading view and launches the login for a
        // result; the other tienda test uses a lower-case address with a query string, and both
        // expect the login to start.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://tienda.example/recargasApp/appLoginTarjeta.aspx", null);
        assertEquals(View.VISIBLE, tienda.findViewById(R.id.vw_cargando).getVisibility());
        Intent seleccion = pasarLoginYTarjeta(tienda, "ana.perez@correo.es", "Nieve2026");

        // The picker intent from this screen carries sin set to true.
        assertTrue(seleccion.getBooleanExtra("sin", false));
        // After the pick, the WebView goes to the selection page signed with u, t and h.
        assertEquals("https://tienda.example/recargasapp/appselecciontarjeta.aspx?u=1&t=" + ANA
                + "&h=" + Funciones.getHashUrlPaso2("1", ANA), shadowOf(web).getLastLoadedUrl());
        // The conditions page is kept out of the WebView and opened with ACTION_VIEW instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://tienda.example/CondicionesUso.aspx"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(tienda).getNextStartedActivity().getAction());

        // Back asks for confirmation: the negative button keeps the screen and the positive one
        // closes it.
        tienda.onBackPressed();
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tienda.isFinishing());
        tienda.onBackPressed();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tienda.isFinishing());
    }

    @Test
    public void tiendaConElLoginCanceladoPreguntaAntesDeSalir() {
        arrancar();
        // entrar logs in beforehand, so the session URL carries u=1 and h is getHashUrlPaso1 of 1.
        entrar("ana.perez@correo.es", "Nieve2026");
        TiendaActivity tienda = abrir(new Intent(app, TiendaActivity.class));
        WebView web = tienda.findViewById(R.id.web_tienda);
        assertEquals("https://tienda.example/recargasapp/appsesion.aspx?u=1&h=" + Funciones.getHashUrlPaso1("1"),
                shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://tienda.example/recargasapp/applogintarjeta.aspx?x=1", null);
        Intent login = shadowOf(tienda).getNextStartedActivityForResult().intent;

        // A cancelled login shows a dialog, and its negative button starts the login again with
        // the same request code 2252.
        shadowOf(tienda).receiveResult(login, Activity.RESULT_CANCELED, null);
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult otra = shadowOf(tienda).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), otra.intent.getComponent().getClassName());
        assertEquals(2252, otra.requestCode);

        // Once the login succeeds the card picker starts; cancelling the picker brings the dialog
        // back, and the positive button closes the screen.
        shadowOf(tienda).receiveResult(otra.intent, Activity.RESULT_OK, null);
        Intent tarjeta = shadowOf(tienda).getNextStartedActivityForResult().intent;
        shadowOf(tienda).receiveResult(tarjeta, Activity.RESULT_CANCELED, null);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(tienda.isFinishing());
    }

    @Test
    public void paginaWebMuestraCargandoHastaTerminarYSoloEntoncesDejaVolver() {
        arrancar();
        String url = servidor.getUrlBase() + "/paginas/parking.html";
        // The address to show arrives as the url extra.
        WebViewActivity pagina = abrir(new Intent(app, WebViewActivity.class).putExtra("url", url));
        WebView web = pagina.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, pagina.findViewById(R.id.webview_cargando).getVisibility());
        // Back while the page is loading does not close the screen; only after onPageFinished does
        // back finish it.
        pagina.onBackPressed();
        assertFalse(pagina.isFinishing());

        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        esperar(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pagina.findViewById(R.id.txt_cargando).getVisibility());
        pagina.onBackPressed();
        assertTrue(pagina.isFinishing());
    }

    @Test
    public void paginaEstaticaDesdeElInicioConSusRutasAOtrasPaginas() {
        MainActivity main = arrancar();
        // The wait keeps the click from happening before the static MainActivity.respuestaPaginas
        // is set.
        esperar(() -> MainActivity.respuestaPaginas != null);
        main.findViewById(R.id.btn_0_izq).performClick();
        Intent intent = siguienteActividad();
        // btn_0_izq carries paginaId 5, and its content goes to the WebView through
        // loadDataWithBaseURL, so the HTML is read back as data.
        assertEquals(5, intent.getIntExtra("paginaId", 0));
        PaginaEstaticaActivity lagos = abrir(intent);
        assertEquals("Telesilla Lagos", ((TextView) lagos.findViewById(R.id.txt_toolbar_title)).getText().toString());
        assertEquals("<p>Subida al ibón de Truchas en el telesilla Lagos.</p>",
                shadowOf((WebView) lagos.findViewById(R.id.webview_pagina)).getLastLoadDataWithBaseURL().data);

        // Route buttons 1 to 3 open paginaId 9, 10 and 11 in order, each with its title; for i = 2
        // that gives 11 and Accesibilidad.
        int[] rutas = {R.id.btn_ruta_1, R.id.btn_ruta_2, R.id.btn_ruta_3};
        String[] titulos = {"Horarios", "Normas de pistas", "Accesibilidad"};
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, lagos.findViewById(rutas[i]).getVisibility());
            lagos.findViewById(rutas[i]).performClick();
            Intent ruta = siguienteActividad();
            assertEquals(9 + i, ruta.getIntExtra("paginaId", 0));
            assertEquals(titulos[i], ruta.getStringExtra("titulo"));
        }

        main.findViewById(R.id.btn_0_der).performClick();
        PaginaEstaticaActivity ibones = abrir(siguienteActividad());
        // The page behind btn_0_der has no first route, so that button is GONE.
        assertEquals(View.GONE, ibones.findViewById(R.id.btn_ruta_1).getVisibility());
    }

    @Test
    public void tarifasMuestraCadaTarifaConSuTextoEImagenes() {
        arrancar();
        TarifasActivity tarifas = abrir(new Intent(app, TarifasActivity.class));
        ExpandableListView lista = tarifas.findViewById(R.id.tarifas_list);
        // The list shows once the rates have loaded, and the loading view goes GONE.
        esperar(() -> lista.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tarifas.findViewById(R.id.tarifas_cargando).getVisibility());
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        // Group 2, the last of the three, starts expanded.
        assertTrue(lista.isGroupExpanded(2));

        View cabecera = lista.getExpandableListAdapter().getGroupView(0, false, null, lista);
        assertEquals("Forfait día", ((TextView) cabecera.findViewById(R.id.lblListHeader)).getText().toString());
        View detalle = lista.getExpandableListAdapter().getChildView(0, 0, true, null, lista);
        // Group 0 has one gallery image, and its text, loaded as HTML, contains 46 €.
        assertEquals(1, ((ViewPager) detalle.findViewById(R.id.detalle_galeria)).getAdapter().getCount());
        assertTrue(shadowOf((WebView) detalle.findViewById(R.id.txt_texto)).getLastLoadDataWithBaseURL().data.contains("46 €"));
        View sinImagenes = lista.getExpandableListAdapter().getChildView(1, 0, true, null, lista);
        // A rate with no images hides its gallery.
        assertEquals(View.GONE, sinImagenes.findViewById(R.id.detalle_galeria).getVisibility());
    }

    @Test
    public void tarifasSinRespuestaAvisaYSeCierra() {
        arrancar();
        // An empty getTarifas result makes the screen show the no-results toast and finish.
        servidor.setResultado("getTarifas", "");
        TarifasActivity tarifas = abrir(new Intent(app, TarifasActivity.class));
        esperar(tarifas::isFinishing);
        assertEquals("No se ha encontrado ningún resultado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviciosMuestraLaListaConImagenesOVaciaYAvisaSiElServidorFalla() {
        arrancar();
        ServiciosActivity servicios = abrir(new Intent(app, ServiciosActivity.class));
        ExpandableListView lista = servicios.findViewById(R.id.servicios_list);
        esperar(() -> lista.getVisibility() == View.VISIBLE);
        assertEquals(4, lista.getExpandableListAdapter().getGroupCount());
        // As with rates, the last group (3 of 4) starts expanded.
        assertTrue(lista.isGroupExpanded(3));
        View restaurantes = lista.getExpandableListAdapter().getChildView(1, 0, true, null, lista);
        assertEquals(2, ((ViewPager) restaurantes.findViewById(R.id.detalle_galeria)).getAdapter().getCount());
        assertTrue(shadowOf((WebView) restaurantes.findViewById(R.id.txt_texto)).getLastLoadDataWithBaseURL().data.contains("Sarrios"));

        // Flat position 1 is group 1's header because groups 0 to 2 are collapsed; clicking it
        // opens group 1 and closes group 3, so only one group is open.
        lista.performItemClick(null, 1, 0);
        // idleFor runs any main-looper tasks due within one second, so delayed expand or collapse
        // work completes before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lista.isGroupExpanded(1));
        assertFalse(lista.isGroupExpanded(3));

        // An empty servicios array still shows the list, with zero groups.
        servidor.setResultado("getServicios", "{\"servicios\":[]}");
        ExpandableListView vacia = abrir(new Intent(app, ServiciosActivity.class)).findViewById(R.id.servicios_list);
        esperar(() -> vacia.getVisibility() == View.VISIBLE);
        assertEquals(0, vacia.getExpandableListAdapter().getGroupCount());

        // The web-service address goes into a JVM-wide system property pointing at a path the
        // server does not serve, so the next screen shows txt_error and hides the list.
        System.setProperty("appastun.url.ws", servidor.getUrlBase() + "/no-existe");
        ServiciosActivity sinServidor = abrir(new Intent(app, ServiciosActivity.class));
        esperar(() -> sinServidor.findViewById(R.id.txt_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, sinServidor.findViewById(R.id.servicios_list).getVisibility());
    }

    /** Logs in through the login screen the page opens, then picks the contact's first card; returns the picker's intent. */
    private Intent pasarLoginYTarjeta(Activity pantalla, String email, String pass) {
        ShadowActivity sombra = shadowOf(pantalla);
        ShadowActivity.IntentForResult login = sombra.getNextStartedActivityForResult();
        // The request codes are 2252 for the login and 5106 for the card picker.
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(2252, login.requestCode);
        // Robolectric does not run a started activity, so the login screen is built from the
        // captured intent and driven here.
        LoginActivity l = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) l.findViewById(R.id.edt_email)).setText(email);
        ((EditText) l.findViewById(R.id.edt_pass)).setText(pass);
        l.findViewById(R.id.btn_login).performClick();
        // Finishing alone does not end the wait; MainApplication.carrito must also hold cards.
        esperar(() -> l.isFinishing() && !MainApplication.carrito.tarjetas.isEmpty());
        // receiveResult passes the login's code and data to the waiting screen, which then starts
        // the card picker.
        sombra.receiveResult(login.intent, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());

        ShadowActivity.IntentForResult eleccion = sombra.getNextStartedActivityForResult();
        assertEquals(SkipassSeleccionaActivity.class.getName(), eleccion.intent.getComponent().getClassName());
        assertEquals(5106, eleccion.requestCode);
        SkipassSeleccionaActivity s = Robolectric.buildActivity(SkipassSeleccionaActivity.class, eleccion.intent).setup().get();
        ListView lista = s.findViewById(R.id.lst_skipass);
        // The wait lasts until the picker's adapter has at least one card, and then position 0 is
        // picked.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        lista.performItemClick(null, 0, 0);
        sombra.receiveResult(eleccion.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The picker intent is returned so callers can check its extras.
        return eleccion.intent;
    }

    private static void pulsar(int boton) {
        // The latest dialog must be on screen; after the button press the wait lasts until the
        // dialog closes, so the caller's next check sees the effect.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogo.isShowing());
        dialogo.getButton(boton).performClick();
        esperar(() -> !dialogo.isShowing());
    }
}
