/*
 * Robolectric tests of the account flows: login, password recovery, sign-up and profile editing in
 * ContactoDatosActivity, and the settings screen, all run against the fake `servidor` and helpers
 * inherited from PruebaApp. Each test starts the app with arrancar(), drives views by id with
 * performClick and setText, and then reads outcomes from three places: the message of the latest
 * dialog, MainApplication's persisted contact and static carrito, and activity results. Server
 * replies come back asynchronously, so they are awaited with esperar and a condition instead of
 * being asserted right after the click. The private helpers fill fields from id/text pairs, pick
 * entries from list dialogs, and run a complete sign-up that two tests share.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltario.appAstun.activities.ContactoDatosActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.OpcionesActivity;
import com.peltario.appAstun.activities.RecuperarPassActivity;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.model.Contacto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J06-J09: login, password recovery, sign-up and profile, settings. */
public class CuentaTest extends PruebaApp {

    /**
     * After a successful login the persisted contact holds the name the server returned. The cards
     * arrive separately, so the test waits for the shared static cart to fill before it reads the
     * first card's number and alias.
     */
    @Test
    public void elLoginGuardaElContactoYPoneSusTarjetasEnElCarrito() {
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        assertEquals("Ana", ((MainApplication) app).getContactoPersist().nombre);
        esperar(() -> !MainApplication.carrito.tarjetas.isEmpty());
        TarjetasCarrito tarjeta = MainApplication.carrito.tarjetas.get(0);
        assertEquals("01161470935355256345618", tarjeta.numero);
        assertEquals("Mi forfait", tarjeta.alias);
    }

    /**
     * Two failures, in order. A malformed email is refused by the login itself with
     * dlg_error_email. A well-formed email with a wrong password goes to the server, whose refusal
     * leaves the screen open and no contact persisted.
     */
    @Test
    public void unEmailMalFormadoOUnaClaveErroneaSeAvisanSinEntrar() {
        arrancar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The address has no dot after the @, which the login's local email check rejects without
        // sending a request.
        rellenar(login, R.id.edt_email, "ana.perez@correo", R.id.edt_pass, "Nieve2026");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.dlg_error_email), mensaje());

        rellenar(login, R.id.edt_email, "ana.perez@correo.es", R.id.edt_pass, "Nieve2025");
        login.findViewById(R.id.btn_login).performClick();
        // The wait is on the loading view rather than on a new dialog, because the earlier
        // dlg_error_email dialog stays the latest one until the server answers.
        esperar(() -> login.findViewById(R.id.vw_cargando).getVisibility() != View.VISIBLE);
        assertEquals("Email o contraseña incorrectos", mensaje());
        assertFalse(login.isFinishing());
        assertNull(((MainApplication) app).getContactoPersist());
    }

    /**
     * Each address shape has to pass the local email check. The proof is that the server's
     * wrong-credentials text appears, because a local rejection would show dlg_error_email
     * instead.
     */
    @Test
    public void unEmailConSubdominioSufijoDeDosPartesODominioLargoLlegaAlServidor() {
        arrancar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (String email : new String[]{"ana.perez@mail.correo.es", "ana.perez@correo.co.uk", "ana.perez@correo.online"}) {
            rellenar(login, R.id.edt_email, email, R.id.edt_pass, "Nieve2026");
            // The dialog seen before the click is kept, so the wait ends only on a new dialog and
            // not on the one left by the previous address.
            Dialog antes = ShadowDialog.getLatestDialog();
            login.findViewById(R.id.btn_login).performClick();
            esperar(() -> ShadowDialog.getLatestDialog() != antes);
            // The email is passed as the assertion message, so a failure names the address that
            // was rejected.
            assertEquals(email, "Email o contraseña incorrectos", mensaje());
        }
    }

    /**
     * The forgot-password link opens RecuperarPassActivity. There, an unknown address shows the
     * server's error text, and a known address shows recuperar_pass_enviado, whose positive button
     * closes the screen.
     */
    @Test
    public void laRecuperacionDeClaveMuestraLaRespuestaDelServidor() {
        arrancar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_pass_olvidada).performClick();
        RecuperarPassActivity recuperar = abrir(siguienteActividad());

        rellenar(recuperar, R.id.edt_email, "nadie@correo.es");
        recuperar.findViewById(R.id.btn_enviar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("No existe ninguna cuenta con ese email", mensaje());

        rellenar(recuperar, R.id.edt_email, "ana.perez@correo.es");
        recuperar.findViewById(R.id.btn_enviar).performClick();
        // This wait compares the message itself, because the dialog from the unknown-address send
        // is already the latest dialog.
        esperar(() -> app.getString(R.string.recuperar_pass_enviado).equals(mensaje()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(recuperar::isFinishing);
    }

    /**
     * A sign-up from the login persists the new contact as soon as the form closes. Handing
     * RESULT_OK back makes the login finish with RESULT_OK as well. Clearing the contact and
     * logging in with the new credentials shows that the server kept the account, surname
     * included.
     */
    @Test
    public void elAltaDesdeElLoginCreaElContactoQueLuegoPuedeEntrar() {
        MainApplication mainApplication = (MainApplication) app;
        arrancar();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent alta = altaDeMarta(login);
        assertEquals("Marta", mainApplication.getContactoPersist().nombre);
        assertEquals("España", mainApplication.getContactoPersist().pais);

        // The form's result is delivered to the login by hand, because the two activities were
        // built separately.
        shadowOf(login).receiveResult(alta, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        mainApplication.setContactoPersist(null);
        entrar("marta.lopez@correo.es", "Alta2026");
        assertEquals("López", mainApplication.getContactoPersist().apellidos);
    }

    /**
     * The form first loads the data-protection table into its WebView as UTF-8 HTML. Choosing
     * "Otro" as country hides the province and shows a free-text country field. After that, each
     * fix of a single fault brings up the next validation message.
     */
    @Test
    public void elFormularioDeAltaCompruebaSusDatosEnOrdenYAdmiteOtroPais() {
        arrancar();
        ContactoDatosActivity datos = abrir(new Intent(app, ContactoDatosActivity.class));
        ShadowWebView.LoadDataWithBaseURL tabla = shadowOf((WebView) datos.findViewById(R.id.web_view_tabla)).getLastLoadDataWithBaseURL();
        assertEquals("UTF-8", tabla.encoding);
        assertTrue(tabla.data.contains("INFORMACIÓN BÁSICA SOBRE PROTECCIÓN DE DATOS"));
        rellenarAlta(datos, "ana.perez@correo.es");
        // The surname is emptied so that the required-data check still has a fault left once the
        // email is valid.
        rellenar(datos, R.id.edt_apellidos, "");
        elegir(datos, R.id.edt_pais, "Otro");
        esperar(() -> datos.findViewById(R.id.til_pais_txt).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, datos.findViewById(R.id.til_provincia).getVisibility());

        // Each row holds a field's id name, the text to type (unused for check boxes) and the
        // message expected after accept. With the email fixed, the empty surname and then the
        // empty free-text country both give the required-data message. Next come privacy, then
        // terms, then unequal passwords.
        String[][] pasos = {{"edt_email", "ana.perez@correo", app.getString(R.string.dlg_error_email)},
                {"edt_email", "ana.perez@correo.es", app.getString(R.string.contacto_dlg_val_datos_obligatorios)},
                {"edt_apellidos", "López", app.getString(R.string.contacto_dlg_val_datos_obligatorios)},
                {"edt_pais_txt", "Andorra", app.getString(R.string.contacto_dlg_val_politica_privacidad)},
                {"check_politica_privacidad", "", app.getString(R.string.contacto_dlg_val_condiciones_uso)},
                {"check_condiciones", "", app.getString(R.string.contacto_dlg_val_pass_iguales)}};
        // The repeated password is made to differ up front, so the last row still has a fault to
        // report.
        rellenar(datos, R.id.edt_pass_repetir, "Otra2026");
        for (String[] paso : pasos) {
            // getIdentifier turns the id name from the table into its R.id value at run time.
            View campo = datos.findViewById(datos.getResources().getIdentifier(paso[0], "id", app.getPackageName()));
            if (campo instanceof CheckBox) {
                ((CheckBox) campo).setChecked(true);
            } else {
                ((EditText) campo).setText(paso[1]);
            }
            datos.findViewById(R.id.btn_aceptar).performClick();
            // No wait is needed here, because these messages come from checks the form runs on the
            // click itself. The field name labels any failure.
            assertEquals(paso[0], paso[2], mensaje());
        }

        // With matching passwords the request reaches the server, which refuses the existing
        // email. A new email then closes the form and persists the typed country.
        rellenar(datos, R.id.edt_pass_repetir, "Alta2026");
        datos.findViewById(R.id.btn_aceptar).performClick();
        esperar(() -> "Ya existe una cuenta con ese email".equals(mensaje()));

        rellenar(datos, R.id.edt_email, "marta.lopez@correo.es");
        datos.findViewById(R.id.btn_aceptar).performClick();
        esperar(datos::isFinishing);
        assertEquals("Andorra", ((MainApplication) app).getContactoPersist().pais);
    }

    /** A country whose region list comes back empty hides the province, and the contact is sent without one. */
    @Test
    public void unPaisSinRegionesSeDaDeAltaSinProvincia() {
        // The stubbed replies give an empty region list, a new contact id of 7 and a contact read
        // back under that id. Together they carry the whole sign-up with no province.
        servidor.setResultado("getRegiones", "{\"regiones\":[]}");
        servidor.setResultado("nuevoContacto", "{\"contactoId\":7}");
        servidor.setResultado("getContacto", "{\"contacto\":{\"id\":7,\"nombre\":\"Marta\",\"pais\":\"Francia\"}}");
        arrancar();
        ContactoDatosActivity datos = abrir(new Intent(app, ContactoDatosActivity.class));
        rellenarAlta(datos, "marta.lopez@correo.es");
        elegir(datos, R.id.edt_pais, "Francia");
        esperar(() -> datos.findViewById(R.id.til_provincia).getVisibility() == View.GONE);
        ((CheckBox) datos.findViewById(R.id.check_politica_privacidad)).setChecked(true);
        ((CheckBox) datos.findViewById(R.id.check_condiciones)).setChecked(true);
        datos.findViewById(R.id.btn_aceptar).performClick();
        // The required-data message must not appear, so an absent province is not counted as a
        // missing field.
        assertNotEquals(app.getString(R.string.contacto_dlg_val_datos_obligatorios), mensaje());
        esperar(datos::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(datos).getResultCode());
        assertEquals("Marta", ((MainApplication) app).getContactoPersist().nombre);
    }

    /** Cards that don't arrive after a login or a sign-up leave the contact in and the app running. */
    @Test
    public void sinTarjetasTrasEntrarOTrasElAltaLaAppSigue() {
        // The cards request answers with an empty body.
        servidor.setResultado("getContactoTarjetas", "");
        arrancar();
        sinFallosEnHilos(() -> entrar("ana.perez@correo.es", "Nieve2026"));
        // The login completed, but the cart stays empty because no cards came back.
        assertTrue(MainApplication.carrito.tarjetas.isEmpty());

        ((MainApplication) app).setContactoPersist(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent alta = altaDeMarta(login);
        sinFallosEnHilos(() -> shadowOf(login).receiveResult(alta, Activity.RESULT_OK, null));
        assertTrue(login.isFinishing());
        assertEquals("Marta", ((MainApplication) app).getContactoPersist().nombre);
    }

    /**
     * The form opens pre-filled from the persisted contact and hides the privacy check, and the
     * province is loaded afterwards. Saving a new phone keeps the region. Logging in again with
     * the unchanged password is the check that the save kept the password on the server.
     */
    @Test
    public void laEdicionDelPerfilParteDeLosDatosGuardadosYConservaLaClave() {
        MainApplication mainApplication = (MainApplication) app;
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        ContactoDatosActivity datos = abrir(new Intent(app, ContactoDatosActivity.class));
        assertEquals("Ana", texto(datos, R.id.edt_nombre));
        assertEquals(View.GONE, datos.findViewById(R.id.check_politica_privacidad).getVisibility());
        // The province text appears only once its regions have arrived, so the test waits on its
        // length.
        esperar(() -> texto(datos, R.id.edt_provincia).length() > 0);
        assertEquals("España", texto(datos, R.id.edt_pais));

        rellenar(datos, R.id.edt_telefono, "699000111");
        datos.findViewById(R.id.btn_aceptar).performClick();
        esperar(datos::isFinishing);
        Contacto contacto = mainApplication.getContactoPersist();
        assertEquals("699000111", contacto.telefono);
        assertEquals("Huesca", contacto.region);

        mainApplication.setContactoPersist(null);
        entrar("ana.perez@correo.es", "Nieve2026");
    }

    /**
     * With GPS enabled and a last-known fix, one start sends exactly one location to the fake
     * server. Tapping both switches stores false under both keys in preferencesFile.dat, and a
     * fresh settings screen shows location as off.
     */
    @Test
    public void losAjustesSeGuardanYLaUbicacionSeEnviaSiEstaActiva() {
        LocationManager localizacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(42.8);
        aqui.setLongitude(-0.5);
        aqui.setTime(System.currentTimeMillis());
        shadowOf(localizacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(localizacion).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
        arrancar();
        // The count is exactly 1, so a single start sends the location once.
        esperar(() -> servidor.getUbicaciones() == 1);

        OpcionesActivity opciones = abrir(new Intent(app, OpcionesActivity.class));
        opciones.findViewById(R.id.sw_localizacion).performClick();
        opciones.findViewById(R.id.sw_notificaciones).performClick();
        // The default passed is true, so only a stored false makes these assertions pass.
        assertFalse(app.getSharedPreferences("preferencesFile.dat", Context.MODE_PRIVATE).getBoolean("permisoLocalizacion", true));
        assertFalse(app.getSharedPreferences("preferencesFile.dat", Context.MODE_PRIVATE).getBoolean("permisoNotificaciones", true));
        opciones = abrir(new Intent(app, OpcionesActivity.class));
        assertFalse(((Switch) opciones.findViewById(R.id.sw_localizacion)).isChecked());
    }

    /**
     * Fills every text field of the form except country and province. The email is a parameter so
     * that callers can aim at an existing account or a new one.
     */
    private static void rellenarAlta(ContactoDatosActivity datos, String email) {
        rellenar(datos, R.id.edt_nombre, "Marta", R.id.edt_apellidos, "López", R.id.edt_email, email);
        rellenar(datos, R.id.edt_fecha_nacimiento, "15/03/1990", R.id.edt_telefono, "600333444", R.id.edt_codigopostal, "22889");
        rellenar(datos, R.id.edt_pass, "Alta2026", R.id.edt_pass_repetir, "Alta2026");
    }

    /** Picks an entry of a country or region field as a tap on it does. */
    private static void elegir(Activity actividad, int campo, String etiqueta) {
        // The field opens its list only once the list has arrived
        Dialog antes = ShadowDialog.getLatestDialog();
        // The tap is made inside the condition, so it is retried on each check until a dialog
        // other than the one seen before is showing.
        esperar(() -> {
            actividad.findViewById(campo).performClick();
            return ShadowDialog.getLatestDialog() != antes;
        });
        ListView lista = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lista.getCount(); i++) {
            // Entries are compared through toString, so the label has to match the adapter item's
            // text exactly.
            if (etiqueta.equals(lista.getItemAtPosition(i).toString())) {
                lista.performItemClick(null, i, 0);
                return;
            }
        }
        // A label that is not in the list fails the test with that label as the message.
        throw new AssertionError(etiqueta);
    }

    /**
     * The arguments alternate between an Integer view id and a String text, so the array must hold
     * complete pairs.
     */
    private static void rellenar(Activity actividad, Object... camposYTextos) {
        for (int i = 0; i < camposYTextos.length; i += 2) {
            ((EditText) actividad.findViewById((Integer) camposYTextos[i])).setText((String) camposYTextos[i + 1]);
        }
    }

    /** Signs Marta up from the login's "new" button, through the form, until the form closes with RESULT_OK. */
    private Intent altaDeMarta(LoginActivity login) {
        // The login's new button starts the form; its intent is kept so the caller can later
        // deliver the result to the login.
        login.findViewById(R.id.btn_nuevo).performClick();
        Intent alta = siguienteActividad();
        ContactoDatosActivity datos = abrir(alta);
        rellenarAlta(datos, "marta.lopez@correo.es");
        elegir(datos, R.id.edt_pais, "España");
        // The province field is enabled only after the chosen country's regions load. Picking
        // earlier would open no list.
        esperar(() -> datos.findViewById(R.id.edt_provincia).isEnabled());
        elegir(datos, R.id.edt_provincia, "Huesca");
        ((CheckBox) datos.findViewById(R.id.check_politica_privacidad)).setChecked(true);
        ((CheckBox) datos.findViewById(R.id.check_condiciones)).setChecked(true);
        datos.findViewById(R.id.btn_aceptar).performClick();
        esperar(datos::isFinishing);
        // The form must finish with RESULT_OK before its intent is returned for the caller to
        // deliver.
        assertEquals(Activity.RESULT_OK, shadowOf(datos).getResultCode());
        return alta;
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen. */
    private static String mensaje() {
        // Gives null when no dialog exists, or when the dialog has no standard message view, as in
        // list dialogs.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        TextView mensaje = dialogo == null ? null : dialogo.findViewById(android.R.id.message);
        return mensaje == null ? null : mensaje.getText().toString();
    }
}
