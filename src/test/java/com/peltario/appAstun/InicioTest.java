/*
 * Robolectric tests of start-up and the home screen. They cover SplashActivity's ticket reuse and
 * its minimum-version, permission and network checks that lead to ErrorActivity; MainActivity's
 * weather card, shortcuts, user menu and footer; entry from a push extra or a QR link; and the
 * AppRater prompt. Tests start through PruebaApp's arrancar, or by building SplashActivity with
 * lanzador(). They follow each launched screen with siguienteActividad() and abrir, and hand
 * activity results back by hand with receiveResult. The state they read includes MainApplication's
 * persisted login and contact, its resultadoConfiguracion flags, the static carrito,
 * MainActivity.respuestaPaginas and several SharedPreferences files.
 */
package com.peltario.appAstun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltario.appAstun.activities.AgendaActivity;
import com.peltario.appAstun.activities.BeneficiosActivity;
import com.peltario.appAstun.activities.CuantoMeQuedaActivity;
import com.peltario.appAstun.activities.EmergenciasActivity;
import com.peltario.appAstun.activities.ErrorActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.MapaPistasActivity;
import com.peltario.appAstun.activities.MisSkipassActivity;
import com.peltario.appAstun.activities.NotificacionesActivity;
import com.peltario.appAstun.activities.OpcionesActivity;
import com.peltario.appAstun.activities.PaginaEstaticaActivity;
import com.peltario.appAstun.activities.ParteNieveAgrupadoActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.activities.SocialActivity;
import com.peltario.appAstun.activities.SplashActivity;
import com.peltario.appAstun.activities.VisaQRActivity;
import com.peltario.appAstun.activities.WebcamsActivity;
import com.peltario.appAstun.funciones.AppRater;
import com.peltario.appAstun.objects.Carrito;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.webservice.WebService;
import com.peltario.appAstun.webservice.model.RespuestaLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J01-J05 and J10: start, forced update and error screen, home, toolbar menu and footer, entry by push or link, rating. */
public class InicioTest extends PruebaApp {

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000. For example, 6 * DIA = 518,400,000 ms,
     * six days back from now.
     */
    private static final long DIA = 24 * 60 * 60 * 1000L;

    /**
     * A second start keeps the persisted ticket. Saving a ticket of "caducado" makes the next
     * start persist a ticket that differs from both the bad one and the first.
     */
    @Test
    public void elArranqueReutilizaElTicketValidoYPideOtroSiHaCaducado() {
        MainApplication mainApplication = (MainApplication) app;
        arrancar();
        String ticket = mainApplication.getLoginPersist().ticket;
        arrancar();
        assertEquals(ticket, mainApplication.getLoginPersist().ticket);

        RespuestaLogin.Resultado guardado = mainApplication.getLoginPersist();
        // Only the ticket field is overwritten, and the result is saved back through
        // setLoginPersist so that the next start reads it.
        guardado.ticket = "caducado";
        mainApplication.setLoginPersist(guardado);
        arrancar();
        assertNotEquals("caducado", mainApplication.getLoginPersist().ticket);
        assertNotEquals(ticket, mainApplication.getLoginPersist().ticket);
    }

    @Test
    public void unaVersionMinimaSuperiorLlevaALaActualizacionObligatoria() {
        // The fake server reports "2" as its minimum version, which makes the splash open
        // ErrorActivity. That screen's button opens the store page built from the package name.
        servidor.setVersionMinima("2");
        Robolectric.buildActivity(SplashActivity.class, lanzador()).setup();
        Intent siguiente = siguienteActividad();
        assertEquals(ErrorActivity.class.getName(), siguiente.getComponent().getClassName());

        ErrorActivity error = abrir(siguiente);
        assertEquals(app.getString(R.string.actualizacion_obligatoria), texto(error, R.id.txt_error));
        error.findViewById(R.id.btn_error).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(error).getNextStartedActivity().getDataString());
    }

    @Test
    public void unPermisoDenegadoOSinRedLlevanALaPantallaDeErrorConSuMensaje() {
        // The four results are given in the order of the splash's permission request.
        int si = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        noPrimeraEjecucion();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Denying only the second permission leads to error_permisos, and the error button just
        // finishes the screen.
        ErrorActivity error = abrir(responderPermisos(si, no, si, si));
        assertEquals(app.getString(R.string.error_permisos), texto(error, R.id.txt_error));
        error.findViewById(R.id.btn_error).performClick();
        assertTrue(error.isFinishing());

        // Refusing only the location is allowed, and later starts don't ask again.
        assertEquals(MainActivity.class.getName(), responderPermisos(si, si, no, no).getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador()).setup().get();
        // After that answer, a new start requests no permission and goes straight to MainActivity.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());

        // With all networks removed, the start ends on the no-connection message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        Robolectric.buildActivity(SplashActivity.class, lanzador()).setup();
        assertEquals(app.getString(R.string.error_no_conex_no_datos), texto(abrir(siguienteActividad()), R.id.txt_error));
    }

    /** A weather state whose file name has no icon leaves the home screen without it. */
    @Test
    public void unEstadoDelTiempoSinIconoDejaElInicioSinEl() {
        // replaceAll rewrites every fichero attribute in the grouped feed, so each entry names the
        // same image file.
        servidor.setParte("agrupado", ParteNieve.getXml(servidor.getUrlBase() + "/feeds/agrupado.xml")
                .replaceAll("fichero=\"[^\"]*\"", "fichero=\"granizo_fino.png\""));
        MainActivity main = arrancar();
        assertEquals("Abierta", texto(main, R.id.txt_estado));
        assertNull(main.findViewById(R.id.vw_meteo).getBackground());
    }

    @Test
    public void elInicioAbreElParteYCadaAccesoActivo() {
        MainActivity main = arrancar();
        assertEquals(WebService.dateToMeteoString(new Date()), texto(main, R.id.txt_fecha));
        // With the default feed, the weather card's background is built from R.drawable.sol.
        assertEquals(R.drawable.sol, shadowOf(main.findViewById(R.id.vw_meteo).getBackground()).getCreatedFromResId());

        // The page buttons depend on the pages reply, so the test waits for it before tapping.
        esperar(() -> MainActivity.respuestaPaginas != null);
        Object[][] accesos = {{R.id.card_meteo_resumen, ParteNieveAgrupadoActivity.class}, {R.id.img_btn_qr, VisaQRActivity.class},
                {R.id.btn_2_izq, WebcamsActivity.class}, {R.id.btn_2_der, MapaPistasActivity.class},
                {R.id.btn_4_izq, SocialActivity.class}, {R.id.btn_emergencias, EmergenciasActivity.class}};
        for (Object[] acceso : accesos) {
            ShadowView.clickOn(main.findViewById((Integer) acceso[0]));
            assertEquals(((Class<?>) acceso[1]).getName(), siguienteActividad().getComponent().getClassName());
        }
        // Each pair is a button id and the paginaId extra it must send. The default of 0 makes a
        // missing extra fail.
        int[][] paginas = {{R.id.btn_0_izq, 5}, {R.id.btn_0_der, 6}, {R.id.btn_1_izq, 12}, {R.id.btn_1_der, 8}, {R.id.btn_3_izq, 7}, {R.id.btn_3_der, 4}};
        for (int[] pagina : paginas) {
            ShadowView.clickOn(main.findViewById(pagina[0]));
            Intent siguiente = siguienteActividad();
            assertEquals(PaginaEstaticaActivity.class.getName(), siguiente.getComponent().getClassName());
            assertEquals(pagina[1], siguiente.getIntExtra("paginaId", 0));
        }
    }

    /**
     * The persisted contact remains after the cart is replaced by an empty Carrito, so reopening
     * the home screen fills the cart again from that contact's cards.
     */
    @Test
    public void elInicioPoneEnElCarritoVacioLasTarjetasDelContactoGuardado() {
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        esperar(() -> !MainApplication.carrito.tarjetas.isEmpty());
        MainApplication.carrito = new Carrito();
        abrir(new Intent(app, MainActivity.class));
        esperar(() -> !MainApplication.carrito.tarjetas.isEmpty());
        assertEquals("Mi forfait", MainApplication.carrito.tarjetas.get(0).alias);
    }

    /**
     * With webcams and Visa points turned off in the configuration, the webcam shortcut is
     * disabled at alpha 0.3 and the QR button is invisible. With the pages reply cleared, a page
     * button starts nothing. Back exits only on the second press.
     */
    @Test
    public void losAccesosDesactivadosSeAtenuanLasPaginasEsperanYAtrasDosVecesSale() {
        noPrimeraEjecucion();
        Robolectric.buildActivity(SplashActivity.class, lanzador()).setup();
        Intent inicio = siguienteActividad();
        MainApplication mainApplication = (MainApplication) app;
        // The flags are changed after the splash has run but before the home screen opens, so the
        // home screen reads the changed values.
        mainApplication.resultadoConfiguracion.webCamActiva = false;
        mainApplication.resultadoConfiguracion.puntosVisaActivo = false;
        MainActivity main = abrir(inicio);

        View webcams = main.findViewById(R.id.btn_2_izq);
        assertFalse(webcams.isEnabled());
        assertEquals(0.3f, webcams.getAlpha(), 0);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_btn_qr).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_banner).getVisibility());

        esperar(() -> MainActivity.respuestaPaginas != null);
        MainActivity.respuestaPaginas = null;
        ShadowView.clickOn(main.findViewById(R.id.btn_0_izq));
        assertNull(shadowOf(app).getNextStartedActivity());

        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Logged out, the menu has five items; after login it has seven and the name shows. Closing
     * the session clears the contact and hides the name.
     */
    @Test
    public void elMenuDeUsuarioLlevaACadaOpcionSegunHayaContacto() {
        MainActivity main = arrancar();
        MainApplication mainApplication = (MainApplication) app;
        assertEquals(Arrays.asList(R.id.menu_identificate, R.id.menu_cuanto_me_queda, R.id.menu_notificaciones, R.id.menu_opciones,
                R.id.menu_politica_privacidad), menu(main));
        // menu() leaves its dialog showing, so it is dismissed before the next selection.
        ShadowDialog.getLatestDialog().dismiss();
        Object[][] opciones = {{R.id.menu_cuanto_me_queda, CuantoMeQuedaActivity.class}, {R.id.menu_notificaciones, NotificacionesActivity.class},
                {R.id.menu_opciones, OpcionesActivity.class}};
        for (Object[] opcion : opciones) {
            elegir(main, (Integer) opcion[0]);
            assertEquals(((Class<?>) opcion[1]).getName(), siguienteActividad().getComponent().getClassName());
        }
        elegir(main, R.id.menu_politica_privacidad);
        // The privacy option opens the configured policy URL as the intent's data.
        assertEquals(mainApplication.resultadoConfiguracion.politicaPrivacidadUrl, siguienteActividad().getDataString());

        elegir(main, R.id.menu_identificate);
        Intent login = siguienteActividad();
        LoginActivity pantalla = abrir(login);
        entrarComoAna(pantalla);
        esperar(pantalla::isFinishing);
        // The login's own result code is handed to the home screen, which then shows the user's
        // name.
        shadowOf(main).receiveResult(login, shadowOf(pantalla).getResultCode(), null);
        assertEquals("Ana", texto(main, R.id.txt_usuario));
        assertEquals(Arrays.asList(R.id.menu_modificar_datos, R.id.menu_mis_skipass, R.id.menu_cuanto_me_queda, R.id.menu_notificaciones,
                R.id.menu_opciones, R.id.menu_politica_privacidad, R.id.menu_cerrar_sesion), menu(main));
        ShadowDialog.getLatestDialog().dismiss();

        elegir(main, R.id.menu_modificar_datos);
        shadowOf(main).receiveResult(siguienteActividad(), Activity.RESULT_CANCELED, null);
        elegir(main, R.id.menu_mis_skipass);
        assertEquals(MisSkipassActivity.class.getName(), siguienteActividad().getComponent().getClassName());
        elegir(main, R.id.menu_cerrar_sesion);
        assertNull(mainApplication.getContactoPersist());
        assertEquals(View.GONE, main.findViewById(R.id.txt_usuario).getVisibility());
    }

    /**
     * The benefits button shows the unread count. Home does nothing on the home screen, and from
     * another screen it reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP. With shop, benefits and
     * events disabled, the footer buttons start nothing.
     */
    @Test
    public void elPieLlevaATiendaBeneficiosYAgendaConLosNoLeidosEIgnoraLosInactivos() {
        MainActivity main = arrancar();
        MainApplication mainApplication = (MainApplication) app;
        View beneficios = main.findViewById(R.id.btn_beneficios);
        assertEquals(String.valueOf(mainApplication.notificacionesSinLeer), texto(beneficios, R.id.txt_boton_pie_nuevos));
        main.findViewById(R.id.btn_home).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Object[][] botones = {{R.id.btn_tienda, GrillaActivity.class}, {R.id.btn_beneficios, BeneficiosActivity.class},
                {R.id.btn_pie_agenda, AgendaActivity.class}};
        for (Object[] boton : botones) {
            main.findViewById((Integer) boton[0]).performClick();
            assertEquals(((Class<?>) boton[1]).getName(), siguienteActividad().getComponent().getClassName());
        }

        OpcionesActivity opciones = abrir(new Intent(app, OpcionesActivity.class));
        opciones.findViewById(R.id.btn_home).performClick();
        Intent inicio = siguienteActividad();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        mainApplication.resultadoConfiguracion.recargasActiva = false;
        mainApplication.resultadoConfiguracion.beneficiosActivo = false;
        mainApplication.resultadoConfiguracion.eventosActivo = false;
        opciones = abrir(new Intent(app, OpcionesActivity.class));
        for (Object[] boton : botones) {
            opciones.findViewById((Integer) boton[0]).performClick();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unBeneficioPulsadoAbreSuPantallaDesdeElArranque() {
        noPrimeraEjecucion();
        // The push extras travel from the splash through MainActivity, which then opens
        // BeneficiosActivity with the id as intentId.
        Robolectric.buildActivity(SplashActivity.class, lanzador().putExtra("type", "beneficio").putExtra("id", "2")).setup();
        abrir(siguienteActividad());
        Intent beneficios = siguienteActividad();
        assertEquals(BeneficiosActivity.class.getName(), beneficios.getComponent().getClassName());
        assertEquals("2", beneficios.getStringExtra("intentId"));
    }

    /**
     * The link resolves to SplashActivity and leads through the home screen to the shop, which
     * asks for a login. After the login's result, the shop opens card selection with the link's
     * key minus its hyphen. The selection result names the shop's card button with the card's
     * alias.
     */
    @Test
    public void unEnlaceQrDeForfaitLlevaPorElLoginALaTiendaConEsaTarjeta() {
        noPrimeraEjecucion();
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.estacion-esqui.example/qr/kc?key=0116147093-5355256345618"));
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(enlace, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, enlace).setup();
        abrir(siguienteActividad());
        GrillaActivity tienda = abrir(siguienteActividad());

        Intent login = siguienteActividad();
        LoginActivity pantalla = abrir(login);
        entrarComoAna(pantalla);
        // The wait needs both the closed login and the arrived cards before the result goes back
        // to the shop.
        esperar(() -> pantalla.isFinishing() && !MainApplication.carrito.tarjetas.isEmpty());
        shadowOf(tienda).receiveResult(login, shadowOf(pantalla).getResultCode(), null);

        Intent seleccion = siguienteActividad();
        assertEquals("01161470935355256345618", seleccion.getStringExtra("tarjetaScanQr"));
        SkipassSeleccionaActivity selecciona = abrir(seleccion);
        esperar(selecciona::isFinishing);
        shadowOf(tienda).receiveResult(seleccion, shadowOf(selecciona).getResultCode(), shadowOf(selecciona).getResultIntent());
        assertEquals("Mi forfait", texto(tienda, R.id.btn_grilla_tarjeta));
    }

    /**
     * Four stored launches plus this start make five, and the first launch lies six days back. The
     * prompt appears; its positive button opens the store page and sets dontshowagain.
     */
    @Test
    public void laValoracionSeOfreceTrasCincoArranquesYCincoDias() {
        SharedPreferences valoracion = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        valoracion.edit().putLong("launch_count", 4).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DIA).commit();
        arrancar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.apprater_title), shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), siguienteActividad().getDataString());
        assertTrue(valoracion.getBoolean("dontshowagain", false));
    }

    /**
     * Nine launches a day apart show nothing. Six days back, the neutral button shares and resets
     * the count to 0. From 4 the next call counts 5 and prompts; after a refusal, a further call
     * shows no new dialog and keeps the count at 5.
     */
    @Test
    public void laValoracionEsperaLosDiasYVuelveTrasCompartirPeroNoTrasRechazar() {
        SharedPreferences valoracion = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        Activity pantalla = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        valoracion.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - DIA).commit();
        // An ErrorActivity built on its own gives AppRater a screen without starting the app.
        AppRater.app_launched(pantalla);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        valoracion.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6 * DIA).commit();
        AppRater.app_launched(pantalla);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Intent.ACTION_SEND, siguienteActividad().getAction());
        assertEquals(0, valoracion.getLong("launch_count", -1));

        valoracion.edit().putLong("launch_count", 4).commit();
        AppRater.app_launched(pantalla);
        AlertDialog rechazado = ShadowAlertDialog.getLatestAlertDialog();
        rechazado.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        esperar(() -> valoracion.getBoolean("dontshowagain", false));
        AppRater.app_launched(pantalla);
        // The latest dialog is still the refused one, so the call after the refusal shows no new
        // dialog.
        assertEquals(rechazado, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(5, valoracion.getLong("launch_count", -1));
    }

    private void noPrimeraEjecucion() {
        // Writes false under firstrunastun in the com.peltario.appAstun preferences before the
        // splash runs.
        app.getSharedPreferences("com.peltario.appAstun", Context.MODE_PRIVATE).edit().putBoolean("firstrunastun", false).commit();
    }

    /** Logs Ana in on a login screen the app opened. */
    private static void entrarComoAna(LoginActivity login) {
        ((EditText) login.findViewById(R.id.edt_email)).setText("ana.perez@correo.es");
        ((EditText) login.findViewById(R.id.edt_pass)).setText("Nieve2026");
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Opens the toolbar's user menu as a tap does; gives the ids of the items it shows. */
    private static List<Integer> menu(Activity actividad) {
        // The dialog stays open afterwards, so callers either dismiss it or pick from it.
        actividad.findViewById(R.id.btn_usuario).performClick();
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < lista.getCount(); i++) {
            ids.add(((MenuItem) lista.getItemAtPosition(i)).getItemId());
        }
        return ids;
    }

    private static void elegir(Activity actividad, int id) {
        // The item's position is looked up in the freshly opened menu, because the list changes
        // with the login state.
        int posicion = menu(actividad).indexOf(id);
        assertTrue(posicion >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, posicion, 0);
    }

    /** Starts the app and answers its permission request as the user would; gives the screen it goes to. */
    private Intent responderPermisos(int... resultados) {
        // The permission request also shows as a started intent whose action ends in
        // REQUEST_PERMISSIONS. That intent is taken from the queue here, so the next one read is
        // the screen the answer leads to.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, lanzador()).setup().get();
        ShadowActivity.PermissionsRequest peticion = shadowOf(splash).getLastRequestedPermission();
        assertTrue(siguienteActividad().getAction().endsWith("REQUEST_PERMISSIONS"));
        splash.onRequestPermissionsResult(peticion.requestCode, peticion.requestedPermissions, resultados);
        return siguienteActividad();
    }

    private static String texto(Activity actividad, int id) {
        // The search goes through the decor view so that the View overload also serves the
        // children of footer buttons.
        return texto(actividad.getWindow().getDecorView(), id);
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }
}
