/*
 * Robolectric tests that drive the ski-pass screens through their widgets and check what reaches
 * the shared cart in MainApplication.carrito and the account on the server, which WebService is
 * also called to seed or read. The screens pass work to each other by start-for-result, so a test
 * takes the recorded request with paraResultado, opens its target, and hands the result back with
 * receiveResult. Each request is consumed once read, so the order of these reads matters. NFC
 * reads go through the SombraNfcV shadow: its static fields carry the canned reply in and the sent
 * command out, and etiqueta builds the tags it is given.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.peltario.appAstun.activities.CuantoMeQuedaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.MisSkipassActivity;
import com.peltario.appAstun.activities.QrScanSkipassActivity;
import com.peltario.appAstun.activities.SkipassNfcActivity;
import com.peltario.appAstun.activities.SkipassNuevoActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.funciones.TarjetaSkidata;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.WebService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J36-J41: my ski passes, a new one (typed, QR, NFC, camera), the card picker and how much is left. */
@Config(shadows = SkipassTest.SombraNfcV.class)
public class SkipassTest extends PruebaApp {

    /**
     * The account's own card: conTarjeta expects it in the cart, and the NFC test's tag must yield
     * it. The asserts show it formatted as 2 digits, five groups of 4 and 1 digit: "01-1614 7093
     * 5355 2563 4561-8".
     */
    private static final String TARJETA = "01161470935355256345618";
    /**
     * A second valid number, used as an extra account card, as the QR payload and as an unknown
     * scanned card.
     */
    private static final String OTRA = "01161470946138005397685";
    /**
     * Prefix of the accepted QR link, with the card number after the key parameter; another path
     * or an empty key is rejected.
     */
    private static final String PREFIJO_QR = "https://www.pistas.example/qr/kc?key=";
    /**
     * The tag UID given to the reader; the tests change byte 5, byte 6 or the length to reach the
     * reader's error branches.
     */
    private static final byte[] UID = {0x01, 0x02, 0x03, 0x04, 0x05, 0x00, 0x16, (byte) 0xE0};

    /** The NfcV tag of a test: answers Get System Information with {@code respuesta}, keeps the command. */
    @Implements(NfcV.class)
    public static class SombraNfcV extends ShadowBasicTagTechnology {
        /**
         * Static, so a reply set by one test stays in place for later reads until it is
         * reassigned.
         */
        static byte[] respuesta;
        /**
         * mensajeNfc clears this before each read, so null afterwards shows that no command was
         * sent.
         */
        static byte[] comando;

        @Implementation
        protected byte[] transceive(byte[] datos) {
            // Kept so the test can compare the exact bytes the reader sent.
            comando = datos;
            return respuesta;
        }

        @Implementation
        protected int getMaxTransceiveLength() {
            return 253;
        }
    }

    /** The device has an NFC reader, switched on. */
    @Before
    public void conNfc() {
        // Runs before every test, so each one starts with a reader that is present and enabled
        // unless it overrides this, as sinNfcSoloQuedaTeclearElNumero does.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @Test
    public void misForfaitsSeListanYSoloSeBorranAlConfirmar() {
        MainActivity main = conTarjeta();
        main.onContextItemSelected(new RoboMenuItem(R.id.menu_mis_skipass));
        MisSkipassActivity mis = abrir(siguienteActividad());
        // The row comes from getView with no parent, yet clicks on it still reach the activity's
        // handlers, which is what the delete clicks rely on.
        View fila = fila(mis);
        assertEquals("01-1614 7093 5355 2563 4561-8", texto(fila, R.id.txt_numero));
        assertEquals("Mi forfait", texto(fila, R.id.txt_alias));

        fila.findViewById(R.id.btn_eliminar).performClick();
        // Cancelling the confirmation must leave the card in the cart.
        boton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, MainApplication.carrito.tarjetas.size());

        fila.findViewById(R.id.btn_eliminar).performClick();
        boton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs asynchronously; the empty view showing marks it as done, after which the
        // cart and the server list must both be empty.
        esperar(() -> mis.findViewById(R.id.vw_list_vacia).getVisibility() == View.VISIBLE);
        assertTrue(MainApplication.carrito.tarjetas.isEmpty());
        assertTrue(tarjetasEnServidor().isEmpty());
    }

    @Test
    public void conMaxSkipassTarjetasNoSePuedeAnadirOtra() {
        conTarjeta();
        MainApplication m = (MainApplication) app;
        // Four more cards are added on the server, making five with the account's own card.
        for (String n : new String[]{OTRA, "01161470935355256000015", "01161470935355256000023", "01161470935355256000031"}) {
            WebService.nuevoContactoTarjeta(m.getLoginPersist().ticket, m.getContactoPersist().id, n, "Otra");
        }
        // Opened fresh so it loads all five from the server; with five the add button is disabled.
        MisSkipassActivity mis = abrir(new Intent(app, MisSkipassActivity.class));
        fila(mis);
        assertEquals(5, ((ListView) mis.findViewById(R.id.lst_skipass)).getAdapter().getCount());
        assertFalse(mis.findViewById(R.id.btn_nuevo_skipass).isEnabled());
    }

    @Test
    public void unForfaitTecleadoQuedaEnLaCuentaYEnElCarrito() {
        arrancar();
        entrar("luis.martin@correo.es", "Pista2026");
        MisSkipassActivity mis = abrir(new Intent(app, MisSkipassActivity.class));
        esperar(() -> mis.findViewById(R.id.vw_list_vacia).getVisibility() == View.VISIBLE);
        mis.findViewById(R.id.btn_nuevo_skipass).performClick();
        // The list starts the new-pass screen for a result; the intent is kept so RESULT_OK can be
        // handed back later.
        ShadowActivity.IntentForResult aNuevo = paraResultado(mis);
        SkipassNuevoActivity nuevo = abrir(aNuevo.intent);
        // The NFC capture mode opens the reader by itself.
        assertEquals(SkipassNfcActivity.class.getName(), paraResultado(nuevo).intent.getComponent().getClassName());

        EditText numero = nuevo.findViewById(R.id.edt_numero);
        // Typing one character at a time runs the formatter on each keystroke. Once the field
        // holds five characters it reads "01-16": four digits, with a hyphen after the first two.
        for (char c : TARJETA.toCharArray()) {
            numero.getText().append(c);
            if (numero.length() == 5) {
                assertEquals("01-16", numero.getText().toString());
            }
        }
        assertEquals("01-1614 7093 5355 2563 4561-8", numero.getText().toString());
        ((EditText) nuevo.findViewById(R.id.edt_alias)).setText("El mío");
        nuevo.findViewById(R.id.btn_aceptar).performClick();
        esperar(nuevo::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(nuevo).getResultCode());
        // The cart holds the formatted number, so tarjetaPlana turns it back into the 23 plain
        // digits, which is also the form the server returns.
        assertEquals(TARJETA, TarjetaSkidata.tarjetaPlana(MainApplication.carrito.tarjetas.get(0).numero));
        assertEquals(TARJETA, tarjetasEnServidor().get(0).numero);
        // Handing RESULT_OK back makes the list reload, so the new alias shows in its first row.
        shadowOf(mis).receiveResult(aNuevo.intent, Activity.RESULT_OK, null);
        assertEquals("El mío", texto(fila(mis), R.id.txt_alias));
    }

    @Test
    public void unForfaitNuevoSeCompruebaAntesYDespuesDelServidor() {
        arrancar();
        entrar("luis.martin@correo.es", "Pista2026");
        SkipassNuevoActivity nuevo = abrir(new Intent(app, SkipassNuevoActivity.class));
        EditText numero = nuevo.findViewById(R.id.edt_numero);

        // An empty form gets the mandatory-data message.
        nuevo.findViewById(R.id.btn_aceptar).performClick();
        assertEquals(app.getString(R.string.forfait_nuevo_dlg_val_datos_obligatorios), mensaje());

        ((EditText) nuevo.findViewById(R.id.edt_alias)).setText("Mío");
        // Twenty-two digits, one short, get the invalid-number message.
        numero.setText(TARJETA.substring(1));
        nuevo.findViewById(R.id.btn_aceptar).performClick();
        assertEquals(app.getString(R.string.forfait_nuevo_dlg_val_numero_no_valido), mensaje());

        // A full-length number that gets the server's wrong-number message instead, shown
        // asynchronously; the screen stays open and nothing enters the cart.
        numero.setText("01161470935355256000016");
        nuevo.findViewById(R.id.btn_aceptar).performClick();
        esperar(() -> app.getString(R.string.numero_forfait_erroneo).equals(mensaje()));
        assertFalse(nuevo.isFinishing());
        assertTrue(MainApplication.carrito.tarjetas.isEmpty());
    }

    @Test
    public void elQrDelForfaitRellenaElNumeroYOtroQrSeRechaza() {
        arrancar();
        SkipassNuevoActivity nuevo = abrir(new Intent(app, SkipassNuevoActivity.class));
        // The new-pass screen opens the NFC reader on start; this drains that request so the next
        // one read is the scanner's.
        paraResultado(nuevo);
        nuevo.findViewById(R.id.btn_qr_scan).performClick();
        ShadowActivity.IntentForResult aEscaner = paraResultado(nuevo);
        assertEquals(SkipassNuevoActivity.QR_CODE_MODE, aEscaner.requestCode);
        QrScanSkipassActivity escaner = abrir(aEscaner.intent);
        // After a decode the scanner finishes itself, and its result is passed on unchanged.
        leido(escaner, PREFIJO_QR + OTRA);
        assertTrue(escaner.isFinishing());
        shadowOf(nuevo).receiveResult(aEscaner.intent, shadowOf(escaner).getResultCode(), shadowOf(escaner).getResultIntent());
        EditText numero = nuevo.findViewById(R.id.edt_numero);
        assertEquals("01-1614 7094 6138 0053 9768-5", numero.getText().toString());

        // Hand-built results under "resultadoqr": another path gives the invalid-QR toast and the
        // bare prefix gives the generic error toast; neither changes the field.
        shadowOf(nuevo).receiveResult(aEscaner.intent, Activity.RESULT_OK, new Intent().putExtra("resultadoqr", "https://www.pistas.example/qr/otro?key=" + TARJETA));
        assertEquals(app.getString(R.string.qr_no_valido), ShadowToast.getTextOfLatestToast());
        shadowOf(nuevo).receiveResult(aEscaner.intent, Activity.RESULT_OK, new Intent().putExtra("resultadoqr", PREFIJO_QR));
        assertEquals(app.getString(R.string.error_generico), ShadowToast.getTextOfLatestToast());
        assertEquals("01-1614 7094 6138 0053 9768-5", numero.getText().toString());
    }

    @Test
    public void laEtiquetaNfcDaElNumeroDeForfaitConSuDigitoDeControl() {
        arrancar();
        SkipassNuevoActivity nuevo = abrir(new Intent(app, SkipassNuevoActivity.class));
        ShadowActivity.IntentForResult aNfc = paraResultado(nuevo);
        // The NFC start uses request code 1, unlike QR_CODE_MODE.
        assertEquals(1, aNfc.requestCode);
        // Built with the new-pass screen's intent, so the reader returns its result to that
        // screen.
        ActivityController<SkipassNfcActivity> lector = Robolectric.buildActivity(SkipassNfcActivity.class, aNfc.intent).setup();
        // The tag's reply to the reader's command; together with UID it must yield TARJETA.
        SombraNfcV.respuesta = new byte[]{0x00, 0x0F, 0x01, 0x02, 0x03, 0x04, 0x05, 0x00, 0x16, (byte) 0xE0, 0x00, 0x00, 0x3F, 0x03, 0x01};
        // newIntent delivers the tag as if it had been discovered while the reader is in front.
        lector.newIntent(etiqueta(UID));

        // The expected command is ten bytes: two header bytes, then the eight UID bytes copied in
        // from offset 2.
        byte[] comando = new byte[10];
        comando[0] = 0x22;
        comando[1] = 0x2B;
        System.arraycopy(UID, 0, comando, 2, 8);
        assertArrayEquals(comando, SombraNfcV.comando);
        assertTrue(lector.get().isFinishing());
        Intent resultado = shadowOf(lector.get()).getResultIntent();
        // The "card-number" extra carries the plain 23 digits, check digit included.
        assertEquals(TARJETA, resultado.getStringExtra("card-number"));
        shadowOf(nuevo).receiveResult(aNfc.intent, Activity.RESULT_OK, resultado);
        assertEquals("01-1614 7093 5355 2563 4561-8", ((EditText) nuevo.findViewById(R.id.edt_numero)).getText().toString());
    }

    @Test
    public void unaEtiquetaQueNoEsForfaitDaSuMensaje() {
        arrancar();
        // Changing byte 6, or cutting the UID to seven bytes, gives the read-error message.
        byte[] otroFabricante = UID.clone();
        otroFabricante[6] = 0x04;
        assertEquals(app.getString(R.string.scan_forfait_nfc_error_lectura), mensajeNfc(otroFabricante));
        assertEquals(app.getString(R.string.scan_forfait_nfc_error_lectura), mensajeNfc(Arrays.copyOf(UID, 7)));

        // Changing byte 5 gives the invalid-card message. comando staying null shows this is
        // decided from the UID alone, before any transceive.
        byte[] sinSistema = UID.clone();
        sinSistema[5] = 0x04;
        assertEquals(app.getString(R.string.nfc_tarjeta_no_valida), mensajeNfc(sinSistema));
        assertNull(SombraNfcV.comando);

        // With the UID unchanged, this two-byte reply also gives the invalid-card message.
        SombraNfcV.respuesta = new byte[]{0x00, 0x07};
        assertEquals(app.getString(R.string.nfc_tarjeta_no_valida), mensajeNfc(UID));
    }

    @Test
    public void sinNfcSoloQuedaTeclearElNumero() {
        // Set before arrancar so the app starts without a reader, overriding conNfc.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        arrancar();
        SkipassNuevoActivity nuevo = abrir(new Intent(app, SkipassNuevoActivity.class));
        assertEquals(View.GONE, nuevo.findViewById(R.id.btn_scan_skipass).getVisibility());
        // With no reader, nothing is started for a result.
        assertNull(paraResultado(nuevo));

        // Opening the reader directly still works; it shows the message asking to activate NFC.
        SkipassNfcActivity lector = abrir(new Intent(app, SkipassNfcActivity.class));
        assertEquals(app.getString(R.string.scan_forfait_nfc_error_activar), texto(lector.getWindow().getDecorView(), R.id.txt_mensaje_nfc));
    }

    @Test
    public void elSelectorDevuelveLaTarjetaElegida() {
        conTarjeta();
        // With "sin" the no-card button is offered; without it the button is GONE, as the
        // remaining-days test checks.
        SkipassSeleccionaActivity selector = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("sin", true));
        View fila = fila(selector);
        // The selector shows only the tail of the formatted number.
        assertEquals("... 4561-8", texto(fila, R.id.txt_numero));
        ListView lista = selector.findViewById(R.id.lst_skipass);
        // Clicking row 0 returns the plain number under "numTarjeta" and the alias under
        // "aliasTarjeta".
        lista.performItemClick(fila, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        assertEquals(TARJETA, shadowOf(selector).getResultIntent().getStringExtra("numTarjeta"));
        assertEquals("Mi forfait", shadowOf(selector).getResultIntent().getStringExtra("aliasTarjeta"));
    }

    @Test
    public void sinForfaitSeAnadeUnaTarjetaNuevaConElProductoTarjeta() {
        conTarjeta();
        SkipassSeleccionaActivity selector = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("sin", true));
        fila(selector);
        selector.findViewById(R.id.btn_no_tengo_skipass).performClick();
        // Adding the new entry is asynchronous; the selector finishing marks it as done.
        esperar(selector::isFinishing);

        // The new entry has no number yet, so numTarjeta is empty. It is named "Nuevo forfait 1",
        // goes into the cart at index 1 after the account card, and its first product has id 19.
        assertEquals("", shadowOf(selector).getResultIntent().getStringExtra("numTarjeta"));
        assertEquals("Nuevo forfait 1", shadowOf(selector).getResultIntent().getStringExtra("aliasTarjeta"));
        TarjetasCarrito nueva = MainApplication.carrito.tarjetas.get(1);
        assertEquals("Nuevo forfait 1", nueva.alias);
        assertEquals(Integer.valueOf(19), nueva.productos.get(0).id);

        // Without the "sin" extra the new entry is hidden; its row, recycled for the card, shows again.
        ListView sinNuevas = abrir(new Intent(app, SkipassSeleccionaActivity.class)).findViewById(R.id.lst_skipass);
        esperar(() -> sinNuevas.getAdapter() != null);
        // Position 1 is the new entry; when opened without "sin", the adapter returns its row as
        // GONE.
        View oculta = sinNuevas.getAdapter().getView(1, null, sinNuevas);
        assertEquals(View.GONE, oculta.getVisibility());
        // Passing the hidden view as convertView for position 0 checks that reuse sets it back to
        // VISIBLE.
        View reciclada = sinNuevas.getAdapter().getView(0, oculta, sinNuevas);
        assertEquals(View.VISIBLE, reciclada.getVisibility());
        assertEquals("Mi forfait", texto(reciclada, R.id.txt_alias));
    }

    @Test
    public void sinForfaitMientrasElServidorTardaLaListaAtiendeYSiNoRespondeAvisaDelError() throws IOException {
        conTarjeta();
        SkipassSeleccionaActivity selector = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("sin", true));
        fila(selector);
        ListView lista = selector.findViewById(R.id.lst_skipass);
        // Waits for laid-out children, so the touch below has a target.
        esperar(() -> lista.getChildCount() > 0);
        // A loopback socket that never accepts: connections wait in its backlog of 10, so a
        // web-service call to it gets no reply until the socket closes at the end of the try
        // block.
        try (ServerSocket lento = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Set after the list has loaded, so only the later add call goes to the silent socket.
            System.setProperty("appastun.url.ws", "http://127.0.0.1:" + lento.getLocalPort() + "/ws/wservice.ashx");
            selector.findViewById(R.id.btn_no_tengo_skipass).performClick();
            // The entry reaches the cart while the server call is still pending.
            esperar(() -> MainApplication.carrito.tarjetas.size() == 2);
            int[] donde = new int[2];
            // The first row's window position, where a touch is aimed while the call hangs.
            lista.getChildAt(0).getLocationInWindow(donde);
            long t = SystemClock.uptimeMillis();
            // A down then an up with the same time stamp; the test requires that both are handled
            // while the request is pending.
            for (int accion : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                selector.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, accion, donde[0] + 10, donde[1] + 10, 0));
            }
        }
        // Once the socket closes the call fails: the generic error dialog appears and the new
        // entry has no products.
        esperar(() -> app.getString(R.string.error_generico).equals(mensaje()));
        assertTrue(MainApplication.carrito.tarjetas.get(1).productos.isEmpty());
    }

    @Test
    public void lasTarjetasNuevasDelCarritoSeListanAunqueLaCuentaNoTengaNinguna() {
        arrancar();
        entrar("luis.martin@correo.es", "Pista2026");
        SkipassSeleccionaActivity vacio = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("sin", true));
        // This account has no cards, so the list is empty until the no-card button adds a cart
        // entry.
        esperar(() -> vacio.findViewById(R.id.vw_list_vacia).getVisibility() == View.VISIBLE);
        vacio.findViewById(R.id.btn_no_tengo_skipass).performClick();
        esperar(vacio::isFinishing);

        // A second selector lists the cart's new entry although the server has none; the empty
        // view becomes INVISIBLE, not GONE.
        SkipassSeleccionaActivity selector = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("sin", true));
        View fila = fila(selector);
        assertEquals("Nuevo forfait 1", texto(fila, R.id.txt_alias));
        assertEquals(View.INVISIBLE, selector.findViewById(R.id.vw_list_vacia).getVisibility());
        ((ListView) selector.findViewById(R.id.lst_skipass)).performItemClick(fila, 0, 0);
        assertEquals("Nuevo forfait 1", shadowOf(selector).getResultIntent().getStringExtra("aliasTarjeta"));
    }

    @Test
    public void unNumeroEscaneadoSeDevuelveSiSeConoceYSiNoAbreElAlta() {
        conTarjeta();
        // A "tarjetaScanQr" number the account already holds makes the selector finish alone,
        // returning that card's alias.
        SkipassSeleccionaActivity conocida = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("tarjetaScanQr", TARJETA));
        esperar(conocida::isFinishing);
        assertEquals("Mi forfait", shadowOf(conocida).getResultIntent().getStringExtra("aliasTarjeta"));

        SkipassSeleccionaActivity nueva = abrir(new Intent(app, SkipassSeleccionaActivity.class).putExtra("tarjetaScanQr", OTRA));
        // A one-element array, so the lambda can keep the request it finds.
        ShadowActivity.IntentForResult[] alta = new ShadowActivity.IntentForResult[1];
        // An unknown number leads to the new-pass screen being started for a result, after a
        // lookup the wait covers.
        esperar(() -> (alta[0] = paraResultado(nueva)) != null);
        SkipassNuevoActivity nuevo = abrir(alta[0].intent);
        // The number comes prefilled as plain digits; the scan button is hidden and no reader is
        // started.
        assertEquals(OTRA, ((EditText) nuevo.findViewById(R.id.edt_numero)).getText().toString());
        assertEquals(View.GONE, nuevo.findViewById(R.id.btn_scan_skipass).getVisibility());
        assertNull(paraResultado(nuevo));
    }

    @Test
    public void cuantoMeQuedaPideEntrarElegirTarjetaYMuestraCadaProducto() {
        MainActivity main = arrancar();
        main.onContextItemSelected(new RoboMenuItem(R.id.menu_cuanto_me_queda));
        CuantoMeQuedaActivity cmq = abrir(siguienteActividad());
        // With nobody logged in, the screen first starts the login for a result.
        ShadowActivity.IntentForResult aLogin = paraResultado(cmq);
        LoginActivity login = abrir(aLogin.intent);
        ((EditText) login.findViewById(R.id.edt_email)).setText("ana.perez@correo.es");
        ((EditText) login.findViewById(R.id.edt_pass)).setText("Nieve2026");
        login.findViewById(R.id.btn_login).performClick();
        esperar(login::isFinishing);
        // Logging in loads the account's card into the cart; the wait keeps the selector from
        // opening before it arrives.
        esperar(() -> MainApplication.carrito.tarjetas.size() == 1);
        // Handing back the login result moves the screen on to the card selector.
        shadowOf(cmq).receiveResult(aLogin.intent, shadowOf(login).getResultCode(), null);

        ShadowActivity.IntentForResult aSelector = paraResultado(cmq);
        SkipassSeleccionaActivity selector = abrir(aSelector.intent);
        View fila = fila(selector);
        // The selector was opened without "sin", so the no-card button is hidden.
        assertEquals(View.GONE, selector.findViewById(R.id.btn_no_tengo_skipass).getVisibility());
        ((ListView) selector.findViewById(R.id.lst_skipass)).performItemClick(fila, 0, 0);
        shadowOf(cmq).receiveResult(aSelector.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

        RecyclerView lista = cmq.findViewById(R.id.vw_lista);
        esperar(() -> lista.getVisibility() == View.VISIBLE);
        assertEquals(2, lista.getAdapter().getItemCount());
        // Position 1 is the expired product, built by the RecyclerView fila helper.
        View caducado = fila(lista, 1);
        assertEquals("Forfait 1 día", texto(caducado, R.id.txt_producto));
        assertEquals("20/01/2026", texto(caducado, R.id.txt_fecha_compra));
        // The label before the purchase date is the first child of its parent and must read
        // cmq_fecha_compra.
        assertEquals(app.getString(R.string.cmq_fecha_compra), ((TextView) ((ViewGroup) caducado.findViewById(R.id.txt_fecha_compra).getParent()).getChildAt(0)).getText().toString());
        assertEquals("20/01/2026", texto(caducado, R.id.txt_valido_hasta));
        assertEquals("1", texto(caducado, R.id.txt_comprados));
        assertEquals("0", texto(caducado, R.id.txt_usados));
        assertEquals("1", texto(caducado, R.id.txt_caducados));
        assertEquals("0 días", texto(caducado, R.id.txt_disponible));
        assertEquals("No", texto(caducado, R.id.txt_seguro_extension));
        assertEquals(View.GONE, caducado.findViewById(R.id.txt_info).getVisibility());
        // Position 0 is the current product: two days left, the insurance extension shown as yes,
        // and its info line visible.
        View vigente = fila(lista, 0);
        assertEquals("2 días", texto(vigente, R.id.txt_disponible));
        assertEquals("Sí", texto(vigente, R.id.txt_seguro_extension));
        assertEquals("Válido en Astún y Candanchú", texto(vigente, R.id.txt_info));
    }

    @Test
    public void unaTarjetaSinConsumosMuestraLaVistaVaciaYCancelarCierra() {
        conTarjeta();
        CuantoMeQuedaActivity cmq = abrir(new Intent(app, CuantoMeQuedaActivity.class));
        ShadowActivity.IntentForResult aLogin = paraResultado(cmq);
        // RESULT_OK for the login step, with no data, moves the screen on to the selector.
        shadowOf(cmq).receiveResult(aLogin.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult aSelector = paraResultado(cmq);
        // A number with no products returned: the empty view shows and the list is hidden.
        shadowOf(cmq).receiveResult(aSelector.intent, Activity.RESULT_OK, new Intent().putExtra("numTarjeta", "01161470935355256000015"));
        esperar(() -> cmq.findViewById(R.id.vw_vacia).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cmq.findViewById(R.id.vw_lista).getVisibility());

        CuantoMeQuedaActivity cancelada = abrir(new Intent(app, CuantoMeQuedaActivity.class));
        shadowOf(cancelada).receiveResult(paraResultado(cancelada).intent, Activity.RESULT_OK, null);
        // Cancelling the selector step after a good login finishes the screen.
        shadowOf(cancelada).receiveResult(paraResultado(cancelada).intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelada.isFinishing());
    }

    // Helpers

    private MainActivity conTarjeta() {
        // Logs in with the account that holds one card and waits until it reaches the cart, which
        // login loads asynchronously.
        MainActivity main = arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        esperar(() -> MainApplication.carrito.tarjetas.size() == 1);
        return main;
    }

    private java.util.List<com.peltario.appAstun.webservice.model.RespuestaContactoTarjetas.Resultado.Tarjeta> tarjetasEnServidor() {
        MainApplication m = (MainApplication) app;
        // Reads the server's current card list for the logged-in account and contact.
        return WebService.getContactoTarjetas(m.getLoginPersist().ticket, m.getContactoPersist().id).resultado.tarjetas;
    }

    /** The next activity this one started for a result. */
    private static ShadowActivity.IntentForResult paraResultado(Activity activity) {
        // Skips records with request code -1, which plain startActivity calls leave. Each call
        // consumes what it reads and returns null once none is left.
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(activity).getNextStartedActivityForResult();
        } while (r != null && r.requestCode == -1);
        return r;
    }

    /** The first row of the activity's card list, once loaded. */
    private static View fila(Activity activity) {
        ListView lista = activity.findViewById(R.id.lst_skipass);
        // Waits until the adapter is set and non-empty; getView(0, null, ...) then builds a fresh
        // row that is not attached to the list.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        return lista.getAdapter().getView(0, null, lista);
    }

    private static View fila(RecyclerView lista, int posicion) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adaptador = lista.getAdapter();
        // Creating and binding a holder directly gives the row for any position without layout or
        // scrolling.
        RecyclerView.ViewHolder holder = adaptador.createViewHolder(lista, adaptador.getItemViewType(posicion));
        adaptador.bindViewHolder(holder, posicion);
        return holder.itemView;
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static View boton(int cual) {
        // Assumes the latest dialog is an AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(cual);
    }

    private static String mensaje() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null while no dialog has been shown, otherwise the latest dialog's message text.
        return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the scanner a decoded code the way the camera's decoder thread does. */
    private static void leido(Activity escaner, String codigo) {
        DecoratedBarcodeView vista = escaner.findViewById(R.id.vw_scanner);
        // The handler is a private field read by reflection; sending it the decode-succeeded
        // message with a QR result follows the path the camera's decode thread takes.
        Object manejador = ReflectionHelpers.getField(vista.getBarcodeView(), "resultHandler");
        Message.obtain((android.os.Handler) manejador, com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(codigo, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        esperar(escaner::isFinishing);
    }

    /** An ISO 15693 tag with this UID, as Android hands it over. */
    private static Intent etiqueta(byte[] uid) {
        Bundle extras = new Bundle();
        // NfcV reads the response flags and DSFID from these extras; both are zero here.
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        try {
            // createMockTag is hidden and its parameter list differs between API levels, so it is
            // found by name and the arguments are cut to fit, or padded with nulls.
            for (Method m : Tag.class.getDeclaredMethods()) {
                if (m.getName().equals("createMockTag")) {
                    // The UID, a single technology entry, that entry's extras bundle and a handle
                    // value.
                    Object[] args = {uid, new int[]{5}, new Bundle[]{extras}, -1L};
                    Tag tag = (Tag) m.invoke(null, Arrays.copyOf(args, m.getParameterCount()));
                    return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Reached when the platform's Tag class has no createMockTag.
        throw new AssertionError("sin createMockTag");
    }

    private static String mensajeNfc(byte[] uid) {
        // Cleared first, so the caller can tell whether this read sent a command.
        SombraNfcV.comando = null;
        // Built with no start intent, as when the reader is opened directly.
        ActivityController<SkipassNfcActivity> lector = Robolectric.buildActivity(SkipassNfcActivity.class).setup();
        lector.newIntent(etiqueta(uid));
        // On these error paths the reader stays open and its message is returned.
        assertFalse(lector.get().isFinishing());
        return texto(lector.get().getWindow().getDecorView(), R.id.txt_mensaje_nfc);
    }
}
