/*
 * Robolectric tests of startup: the launcher path to the home screen with the server's report and
 * configuration, a stored ticket the server can't confirm, and the first-run carousel. Each test
 * runs SplashActivity, directly or through arrancar, and checks which activity it starts next with
 * siguienteActividad.
 */
package com.peltario.appAstun;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J01: the launcher reaches the home screen with the server's data; a first run waits on the carousel. */
public class ArranqueTest extends PruebaApp {

    @Test
    public void elLanzadorLlegaAlInicioConElParteYLaConfiguracion() {
        MainActivity main = arrancar();
        MainApplication mainApplication = (MainApplication) main.getApplication();
        // The home screen runs with no support action bar.
        assertNull(main.getSupportActionBar());

        assertNotNull(mainApplication.resultadoConfiguracion);
        assertNotNull(mainApplication.getLoginPersist().ticket);
        assertEquals("Abierta", ((TextView) main.findViewById(R.id.txt_estado)).getText().toString());
        // Temperatures are shown with " ºC" after the number, and the distance with " Km".
        assertEquals("2 ºC", ((TextView) main.findViewById(R.id.txt_max)).getText().toString());
        assertEquals("-6 ºC", ((TextView) main.findViewById(R.id.txt_min)).getText().toString());
        assertEquals("78.5 Km", ((TextView) main.findViewById(R.id.txt_km)).getText().toString());
        assertNotNull(mainApplication.parteNieveAgrupadoFinde);
        assertTrue(mainApplication.notificacionesSinLeer > 0);
    }

    @Test
    public void unTicketGuardadoQueNoSePuedeComprobarLlevaAUnLoginNuevo() {
        MainApplication mainApplication = (MainApplication) arrancar().getApplication();
        String ticket = mainApplication.getLoginPersist().ticket;
        // An empty checkTicket result makes the check of the stored ticket fail; the splash still
        // goes on to MainActivity, after a new login that replaces the ticket.
        servidor.setResultado("checkTicket", "");
        Robolectric.buildActivity(SplashActivity.class, lanzador()).setup();
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());
        assertNotEquals(ticket, mainApplication.getLoginPersist().ticket);
    }

    @Test
    public void laPrimeraEjecucionMuestraElCarruselYEsperaAContinuar() {
        // Built directly instead of through arrancar, so the preferences hold no first-run mark
        // and the carousel is shown.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador()).setup().get();
        View continuar = splash.findViewById(R.id.btn_continuar);

        esperar(() -> continuar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_carousel).getVisibility());
        // The first run stores the firstrunastun key, so later starts skip the carousel.
        assertTrue(app.getSharedPreferences("com.peltario.appAstun", Context.MODE_PRIVATE).contains("firstrunastun"));

        // MainActivity is started only after the continue button is pressed.
        continuar.performClick();
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());
    }
}
