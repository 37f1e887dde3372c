/*
 * Drives the QR points screens through the real UI against the local server, which keeps each
 * contact's collected checkpoints for the whole test. Tests launch with arrancar and log in with
 * entrar. They open VisaQRActivity either from the home tile (delInicio) or directly with a
 * resultadoqr extra, as the scanner does (escaneado). They then wait for the loading view to hide
 * before reading results. A GPS fix is set before each test. Camera decoding is simulated by
 * posting a decode-success message to the scanner's internal handler, so the code path after a
 * real scan runs unchanged.
 */
package com.peltario.appAstun;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.QRScanActivity;
import com.peltario.appAstun.activities.VisaQRActivity;
import com.peltario.appAstun.fragments.QRMisPuntosFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J57-J59: the QR points game (scan a checkpoint, my points, the map) against the server stand-in. */
public class QRVisaTest extends PruebaApp {

    /**
     * Kept so tests can switch location, and the GPS provider, on or off between button clicks.
     */
    private ShadowLocationManager ubicacion;

    @Before
    public void posicion() {
        // The last known GPS location is stamped with the current time, so the screen finds a
        // position without any real updates.
        ubicacion = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(42.8086);
        aqui.setLongitude(-0.5047);
        aqui.setTime(System.currentTimeMillis());
        ubicacion.setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
    }

    @Test
    public void j57_escanearUnPuntoDeControlDaSusPuntos() throws Exception {
        // With no contact logged in, opening the screen starts LoginActivity for a result instead
        // of showing the game.
        VisaQRActivity visa = delInicio(arrancar());
        ShadowActivity.IntentForResult login = shadowOf(visa).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        entrar("ana.perez@correo.es", "Nieve2026");
        // Returning RESULT_OK after the login leaves the screen open, whereas a cancelled login
        // closes it, as the next test shows.
        shadowOf(visa).receiveResult(login.intent, VisaQRActivity.RESULT_OK, null);
        assertFalse(visa.isFinishing());

        // Location is enabled, and camera and location permissions were granted in setup, so the
        // button goes straight to the scanner and the screen finishes.
        ubicacion.setLocationEnabled(true);
        visa.findViewById(R.id.btn_scan).performClick();
        Intent escaneo = siguienteActividad();
        assertEquals(QRScanActivity.class.getName(), escaneo.getComponent().getClassName());
        assertTrue(visa.isFinishing());

        // Clears the queue so that the next started activity read is the one the scanner opens,
        // not an older one.
        shadowOf(app).clearNextStartedActivities();
        leerConLaCamara(abrir(escaneo), "ASTUN-QR-TRUCHAS");
        // The scanner reopens VisaQRActivity and passes the decoded text in resultadoqr.
        Intent vuelta = siguienteActividad();
        assertEquals("ASTUN-QR-TRUCHAS", vuelta.getStringExtra("resultadoqr"));
        VisaQRActivity resultado = esperarResultado(abrir(vuelta));
        assertEquals("50 puntos", texto(resultado, R.id.txt_puntos));
        assertEquals("Ibón de Truchas", texto(resultado, R.id.txt_checkpoint));
        assertEquals(View.VISIBLE, resultado.findViewById(R.id.txt_felicitaciones).getVisibility());
        assertEquals(View.GONE, resultado.findViewById(R.id.txt_incorrecto).getVisibility());
    }

    @Test
    public void j57_cadaPuertaDelBotonTieneSuMensaje() {
        MainActivity main = arrancar();
        VisaQRActivity sinContacto = delInicio(main);
        // A cancelled login finishes the screen, so the test logs in and opens a new one.
        shadowOf(sinContacto).receiveResult(shadowOf(sinContacto).getNextStartedActivityForResult().intent,
                VisaQRActivity.RESULT_CANCELED, null);
        assertTrue(sinContacto.isFinishing());

        entrar("ana.perez@correo.es", "Nieve2026");
        VisaQRActivity visa = delInicio(main);
        View escanear = visa.findViewById(R.id.btn_scan);
        shadowOf(app).clearNextStartedActivities();

        // Location was never enabled in this test, so the first click only asks to raise location
        // precision. Its positive button opens the location settings.
        escanear.performClick();
        AlertDialog precision = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.qr_ubicacion_precision), shadowOf(precision).getMessage().toString());
        precision.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguienteActividad().getAction());

        // With location on but the GPS provider off, the click only shows a toast.
        ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        escanear.performClick();
        assertEquals(app.getString(R.string.qr_activa_ubicacion), ShadowToast.getTextOfLatestToast());

        ubicacion.setLocationEnabled(true);
        ubicacion.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once the camera is denied, the click shows a toast and asks for fine location and camera
        // together. Robolectric records that request as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        escanear.performClick();
        assertEquals(app.getString(R.string.qr_permisos), ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest pedidos = shadowOf(visa).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA}, pedidos.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // Granted in the system dialog: the answer reaches the scan tab, which opens the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The system's answer is delivered by hand, with both permissions granted.
        visa.onRequestPermissionsResult(pedidos.requestCode, pedidos.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(QRScanActivity.class.getName(), siguienteActividad().getComponent().getClassName());
    }

    @Test
    public void j57_unCodigoRepetidoAjenoOSinServidorMuestraElError() {
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        // The first scan of a checkpoint is rewarded with 100 points.
        assertEquals("100 puntos", texto(escaneado("ASTUN-QR-SARRIOS"), R.id.txt_puntos));

        // The server remembers the earlier scan, so a second one shows the error text with the
        // checkpoint's name and hides the points.
        VisaQRActivity repetido = escaneado("ASTUN-QR-SARRIOS");
        assertEquals(View.VISIBLE, repetido.findViewById(R.id.txt_incorrecto).getVisibility());
        assertEquals(View.GONE, repetido.findViewById(R.id.txt_puntos).getVisibility());
        assertEquals("Ya has conseguido los puntos de Refugio Sarrios", texto(repetido, R.id.txt_error));

        // A checkpoint of another experience than the one the app plays (2).
        assertEquals("Este código QR no pertenece a la experiencia", texto(escaneado("ASTUN-QR-JARDIN"), R.id.txt_error));

        // The next request goes to port 1 on loopback and fails to connect, which must end in the
        // generic error rather than a crash.
        System.setProperty("appastun.url.ws", "http://127.0.0.1:1/ws/wservice.ashx");
        assertEquals(app.getString(R.string.error_generico), texto(escaneado("ASTUN-QR-LA-RACA"), R.id.txt_error));
    }

    @Test
    public void j58_misPuntosDaLosControlesHechosYElTotal() {
        MainActivity main = arrancar();
        entrar("luis.martin@correo.es", "Pista2026");
        VisaQRActivity visa = delInicio(main);
        // Before any scan, the my-points tab (index 2) shows the empty message.
        pestana(visa, 2);
        TextView vacio = visa.findViewById(R.id.txt_vacio);
        esperar(vacio::isShown);
        assertEquals(app.getString(R.string.qr_sin_productos), vacio.getText().toString());

        // Scans one checkpoint, then opens the screen again so the tab loads the new points.
        escaneado("ASTUN-QR-LA-RACA");
        visa = delInicio(main);
        pestana(visa, 2);
        TextView total = visa.findViewById(R.id.txt_total_puntos);
        esperar(() -> total.length() > 0);
        // The single 150-point checkpoint scanned above makes the total 150.
        assertEquals("150 ptos.", total.getText().toString());
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), texto(visa, R.id.txt_fecha));
        RecyclerView lista = visa.findViewById(R.id.recycler_puntos);
        // The RecyclerView creates its rows only after measure and layout. 480x800 leaves room for
        // all three rows.
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 800);
        assertEquals(3, lista.getChildCount());
        assertEquals("Ibón de Truchas", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_nombre)).getText().toString());
        // The first row is a checkpoint not yet scanned, so it shows the empty-points view. The
        // third row is the one scanned above.
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById(R.id.txt_puntos_vacio).getVisibility());
        assertEquals("150 ptos.", ((TextView) lista.getChildAt(2).findViewById(R.id.txt_puntos)).getText().toString());
        assertEquals(View.GONE, lista.getChildAt(2).findViewById(R.id.txt_puntos_vacio).getVisibility());
    }

    @Test
    public void j58_dejarMisPuntosConSuRespuestaYaEnviadaNoCierraLaApp() throws InterruptedException {
        MainActivity main = arrancar();
        entrar("luis.martin@correo.es", "Pista2026");
        VisaQRActivity visa = delInicio(main);
        // Snapshots the threads before the tab change, so the one the tab starts can be told
        // apart.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        ((TabLayout) visa.findViewById(R.id.tab_layout)).getTabAt(2).select();
        Fragment puntos = visa.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof QRMisPuntosFragment).findFirst().get();
        // The points' thread ends once it has posted the answer, which the main looper has not run yet.
        long limite = System.currentTimeMillis() + 30000;
        // Sleeps without idling the main looper, unlike esperar. The answer the thread posted is
        // therefore still pending when the test leaves the tab.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(h -> h.getName().startsWith("Thread-") && !antes.contains(h))) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            Thread.sleep(20);
        }
        // Leaving the tab detaches the fragment before its pending answer runs. The answer then
        // runs when teardown idles the looper, and it must not fail.
        pestana(visa, 0);
        assertFalse(puntos.isAdded());
    }

    @Test
    public void j59_elMapaEsLaImagenDeLaConfiguracionYSeAmplia() {
        MainActivity main = arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        VisaQRActivity visa = delInicio(main);
        pestana(visa, 1);
        ImageView mapa = visa.findViewById(R.id.img_mapa);
        esperar(mapa::isShown);
        // The map shows the image the server's configuration points to, and its 96x64 intrinsic
        // size matches that served image.
        assertEquals(96, mapa.getDrawable().getIntrinsicWidth());
        assertEquals(64, mapa.getDrawable().getIntrinsicHeight());
        // MATRIX scaling lets the screen apply its own zoom transforms.
        assertEquals(ImageView.ScaleType.MATRIX, mapa.getScaleType());
    }

    /** The home screen's QR tile. */
    private VisaQRActivity delInicio(MainActivity main) {
        // The tile starts VisaQRActivity through an intent, which abrir then builds.
        main.findViewById(R.id.img_btn_qr).performClick();
        return abrir(siguienteActividad());
    }

    /** The code the camera decodes, handed to the scanner as its decoder thread does. */
    private static void leerConLaCamara(QRScanActivity escaner, String codigo) throws Exception {
        BarcodeView vista = ((DecoratedBarcodeView) escaner.findViewById(R.id.vw_scanner)).getBarcodeView();
        // The handler is a private field of the zxing BarcodeView, so it is read by reflection.
        Field manejador = BarcodeView.class.getDeclaredField("resultHandler");
        manejador.setAccessible(true);
        // The message is only queued on the main looper. It is handled when a later wait idles
        // that looper, for example inside siguienteActividad.
        Message.obtain((Handler) manejador.get(vista), R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
    }

    /** VisaQRActivity as the scanner opens it with a code, once the server's answer is shown. */
    private VisaQRActivity escaneado(String codigo) {
        // The same intent the scanner sends, built by hand so no camera step is needed.
        return esperarResultado(abrir(new Intent(app, VisaQRActivity.class).putExtra("resultadoqr", codigo)));
    }

    private static VisaQRActivity esperarResultado(VisaQRActivity visa) {
        // The loading view hides once the server's answer has been shown, so its GONE state means
        // the result is ready.
        View cargando = visa.findViewById(R.id.qr_cargando);
        esperar(() -> cargando.getVisibility() == View.GONE);
        return visa;
    }

    private static void pestana(VisaQRActivity visa, int posicion) {
        ((TabLayout) visa.findViewById(R.id.tab_layout)).getTabAt(posicion).select();
        // A condition that always holds still idles the main looper once, which is enough for the
        // tab's fragment to attach.
        esperar(() -> true);
    }

    /**
     * Reads a view's text from the activity itself, unlike the View-based helper the other tests
     * import.
     */
    private static String texto(VisaQRActivity visa, int id) {
        return ((TextView) visa.findViewById(id)).getText().toString();
    }
}
