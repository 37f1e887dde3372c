/*
 * Robolectric tests for the notification list and detail screens, reached from the user menu, from
 * a splash intent carrying a notification id, or directly. abrirLista opens the list and stores
 * its RecyclerView in lista, which tarjeta and leida then read, so a list must be opened before
 * either is used; reopening replaces the stored view. A card counts as read by its background
 * colour. The first test reopens the list until the mark made on one card shows up in a freshly
 * loaded list.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.activities.NotificacionDetalleActivity;
import com.peltario.appAstun.activities.NotificacionesActivity;
import com.peltario.appAstun.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J32-J33: notifications from the user menu or a notification entry, their read marks, and the detail. */
public class NotificacionesTest extends PruebaApp {

    /**
     * Set by abrirLista and read by tarjeta and leida; it always points at the most recently
     * opened list.
     */
    private RecyclerView lista;

    private NotificacionesActivity abrirLista() {
        return abrirLista(new Intent(app, NotificacionesActivity.class));
    }

    private NotificacionesActivity abrirLista(Intent intent) {
        NotificacionesActivity notificaciones = abrir(intent);
        lista = notificaciones.findViewById(R.id.vw_lista);
        // The list becomes visible only after the notifications load, so later lookups do not run
        // against an empty view.
        esperar(() -> lista.getVisibility() == View.VISIBLE);
        return notificaciones;
    }

    private View tarjeta(int posicion) {
        // findViewHolderForAdapterPosition returns null until the RecyclerView has laid out that
        // position, hence the wait.
        esperar(() -> lista.findViewHolderForAdapterPosition(posicion) != null);
        return lista.findViewHolderForAdapterPosition(posicion).itemView.findViewById(R.id.card_view);
    }

    private boolean leida(int posicion) {
        int color = ((CardView) tarjeta(posicion)).getCardBackgroundColor().getDefaultColor();
        // The colour must be one of the two known colours, so an unexpected colour fails the test
        // instead of counting as unread.
        assertTrue(color == app.getColor(R.color.notificacion_leida) || color == app.getColor(R.color.notificacion_no_leida));
        return color == app.getColor(R.color.notificacion_leida);
    }

    private static String texto(Activity a, int id) {
        // Unlike MontanaTest's texto, this one trims surrounding whitespace before the text is
        // compared.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void elMenuDeUsuarioAbreLaListaYLaLeidaQuedaMarcadaEnElServidor() {
        // The menu item is fed straight to onContextItemSelected as a RoboMenuItem carrying
        // menu_notificaciones.
        arrancar().onContextItemSelected(new RoboMenuItem(R.id.menu_notificaciones));
        Intent intent = siguienteActividad();
        assertEquals(NotificacionesActivity.class.getName(), intent.getComponent().getClassName());
        abrirLista(intent);
        assertEquals(3, lista.getAdapter().getItemCount());
        // All three notifications start unread.
        assertFalse(leida(0) || leida(1) || leida(2));

        // The click marks card 1 read in this list at once and starts the detail with its title
        // and date as extras.
        tarjeta(1).performClick();
        assertTrue(leida(1));
        Intent detalle = siguienteActividad();
        assertEquals("Telesilla Sarrios cerrado por viento", detalle.getStringExtra("titulo"));
        assertEquals("10/12/2026", detalle.getStringExtra("fecha"));

        // Each pass opens a new list, which loads the notifications again, and then rereads card
        // 1; the wait ends when a reloaded list shows it read.
        esperar(() -> {
            abrirLista();
            return leida(1);
        });
        // Only the clicked notification changed state.
        assertFalse(leida(0) || leida(2));
    }

    @Test
    public void unAvisoConIdAbreEsaNotificacionYCierraLaLista() {
        // commit writes the preference synchronously, so the value is stored before the splash
        // activity is built.
        app.getSharedPreferences("com.peltario.appAstun", Context.MODE_PRIVATE).edit().putBoolean("firstrunastun", false).commit();
        Robolectric.buildActivity(SplashActivity.class, lanzador().putExtra("type", "notificacion").putExtra("id", "3")).setup();
        // The splash starts one screen, which is opened so that it starts the next; that second
        // intent must carry the id as intentId.
        abrir(siguienteActividad());
        Intent intent = siguienteActividad();
        assertEquals("3", intent.getStringExtra("intentId"));

        NotificacionesActivity notificaciones = abrir(intent);
        // Given an id, the list finishes itself and opens that notification's detail.
        esperar(notificaciones::isFinishing);
        NotificacionDetalleActivity detalle = abrir(siguienteActividad());
        assertEquals("Nevada de 30 cm", texto(detalle, R.id.txt_producto));
        // The expected date is today's, formatted dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), texto(detalle, R.id.txt_fecha_compra));
        assertEquals("Esta noche han caído 30 cm de nieve polvo.", texto(detalle, R.id.txt_texto_not));
        assertEquals("Ver parte", texto(detalle, R.id.btn_enlace));

        // The link button starts an ACTION_VIEW for the server's parte page.
        detalle.findViewById(R.id.btn_enlace).performClick();
        Intent web = siguienteActividad();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(servidor.getUrlBase() + "/paginas/parte.html"), web.getData());
    }

    @Test
    public void unaNotificacionSinEnlaceNoMuestraElBoton() {
        arrancar();
        abrirLista();
        tarjeta(1).performClick();
        NotificacionDetalleActivity detalle = abrir(siguienteActividad());
        assertEquals("El telesilla Sarrios permanece cerrado por rachas de viento.", texto(detalle, R.id.txt_texto_not));
        // With no link, the button is GONE.
        assertEquals(View.GONE, detalle.findViewById(R.id.btn_enlace).getVisibility());
    }

    @Test
    public void sinServidorLaListaAvisaDelError() {
        arrancar();
        // Stopping the server before the list opens makes its load fail.
        servidor.detener();
        NotificacionesActivity notificaciones = abrir(new Intent(app, NotificacionesActivity.class));
        // The failure arrives as a dialog carrying the generic error text, and the loading view
        // and list both end GONE with no adapter set.
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_generico),
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, notificaciones.findViewById(R.id.vw_cargando).getVisibility());
        assertEquals(View.GONE, notificaciones.findViewById(R.id.vw_lista).getVisibility());
        assertNull(((RecyclerView) notificaciones.findViewById(R.id.vw_lista)).getAdapter());
    }
}
