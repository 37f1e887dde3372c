/*
 * Robolectric tests of the benefits screens against the test server: the two pager tabs and their
 * lists, the login that reloads the screen, the unread badge of the footer, the promo code box,
 * and a benefit's detail with its delete and link buttons. Helpers reach a tab's Fragment through
 * the pager's adapter, wait until its loading view is gone, and unwrap the ListView adapter to
 * read BeneficiosAdapter items. Row clicks run on views built by the adapter, so they do not
 * depend on layout. Loads and read marks are asynchronous, so checks that follow a tap wait with
 * esperar.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.peltario.appAstun.activities.BeneficioDetalleActivity;
import com.peltario.appAstun.activities.BeneficiosActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.adapters.BeneficiosAdapter;
import com.peltario.appAstun.webservice.WebService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34-J35: benefits from the footer (login tab, both tabs, read marks and the badge, promo box) and a benefit's detail. */
public class BeneficiosTest extends PruebaApp {

    /**
     * Account logged in with entrar; once logged in, the server returns this user's online
     * benefits.
     */
    private static final String ANA = "ana.perez@correo.es";

    private BeneficiosActivity abrirBeneficios(Activity desde) {
        // The footer button exists both on the home screen and on the benefits screen, so either
        // can be passed in.
        desde.findViewById(R.id.btn_beneficios).performClick();
        return abrir(siguienteActividad());
    }

    /** The view of a tab's page. */
    private static View pestana(BeneficiosActivity a, int n) {
        ViewPager pager = a.findViewById(R.id.pager_beneficios);
        // instantiateItem returns the Fragment for that page; its view is null until the pager has
        // created it, hence the wait.
        esperar(() -> ((Fragment) pager.getAdapter().instantiateItem(pager, n)).getView() != null);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, n)).getView();
    }

    /** The list of a benefits tab, once loaded. */
    private static ListView lista(BeneficiosActivity a, int n) {
        View pagina = pestana(a, n);
        // The loading view turns GONE once the tab's request has finished, so the list read next
        // is filled.
        esperar(() -> pagina.findViewById(R.id.vw_cargando).getVisibility() == View.GONE);
        return pagina.findViewById(R.id.vw_lista);
    }

    private static BeneficiosAdapter beneficios(ListView lista) {
        ListAdapter adaptador = lista.getAdapter();
        // A ListView that has header views wraps its adapter in a HeaderViewListAdapter;
        // unwrapping reaches the BeneficiosAdapter in both cases.
        return (BeneficiosAdapter) (adaptador instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adaptador).getWrappedAdapter() : adaptador);
    }

    private static void tocar(ListView lista, int posicion) {
        // A fresh row from getView is clicked, so the tap works even for a row the ListView has
        // not laid out.
        beneficios(lista).getView(posicion, null, lista).findViewById(R.id.card_beneficio).performClick();
    }

    /** The unread badge of the footer, or null when hidden. */
    private static String insignia(Activity a) {
        TextView nuevos = a.findViewById(R.id.btn_beneficios).findViewById(R.id.txt_boton_pie_nuevos);
        return nuevos.getVisibility() == View.VISIBLE ? nuevos.getText().toString() : null;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens a tab, taps the row at posicion, then opens the detail activity its intent starts.
     */
    private BeneficioDetalleActivity abrirDetalle(BeneficiosActivity beneficios, int pestana, int posicion) {
        tocar(lista(beneficios, pestana), posicion);
        return abrir(siguienteActividad());
    }

    @Test
    public void sinContactoLaPestanaOnlineLlevaAlLoginYLuegoMuestraSusBeneficios() {
        BeneficiosActivity beneficios = abrirBeneficios(arrancar());
        // With no contact, the in-store tab still lists 2 benefits, while the online tab shows a
        // login button.
        assertEquals(2, beneficios(lista(beneficios, 1)).getCount());
        pestana(beneficios, 0).findViewById(R.id.btn_login).performClick();
        Intent login = siguienteActividad();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        entrar(ANA, "Nieve2026");
        // Hands back RESULT_OK as if the login screen had returned. The benefits screen then
        // finishes and starts a new copy of itself, which is opened next.
        shadowOf(beneficios).receiveResult(login, Activity.RESULT_OK, null);
        assertTrue(beneficios.isFinishing());
        BeneficiosActivity otra = abrir(siguienteActividad());
        BeneficiosAdapter online = beneficios(lista(otra, 0));
        assertEquals(2, online.getCount());
        assertEquals("10 € de descuento en tu forfait", online.getItem(0).titulo);
        // Once logged in, the online list has exactly one header view.
        assertEquals(1, lista(otra, 0).getHeaderViewsCount());
        BeneficiosAdapter taquilla = beneficios(lista(otra, 1));
        // Read marks come from the server: the first in-store benefit is already read, the second
        // is not.
        assertTrue(taquilla.getItem(0).leido);
        assertFalse(taquilla.getItem(1).leido);
    }

    /** The badge counts the unread benefits: opening one lowers it once, and the server keeps the mark. */
    @Test
    public void abrirUnBeneficioNoLeidoBajaLaInsigniaYQuedaLeido() {
        MainActivity main = arrancar();
        // The badge starts at 4 unread benefits.
        assertEquals("4", insignia(main));
        BeneficiosActivity beneficios = abrirBeneficios(main);
        ListView taquilla = lista(beneficios, 1);
        assertFalse(beneficios(taquilla).getItem(0).leido);

        // Tapping an unread benefit lowers the badge to 3 and opens its detail, with the title
        // passed as the titulo extra.
        tocar(taquilla, 0);
        esperar(() -> "3".equals(insignia(beneficios)));
        Intent detalle = siguienteActividad();
        assertEquals(BeneficioDetalleActivity.class.getName(), detalle.getComponent().getClassName());
        assertEquals("Chocolate gratis en Truchas", detalle.getStringExtra("titulo"));
        // A second tap on the same, now read, benefit opens it again; siguienteActividad takes
        // that intent, and the count stays at 3.
        tocar(taquilla, 0);
        siguienteActividad();
        assertEquals(3, ((MainApplication) app).notificacionesSinLeer);

        // A new screen reads the mark back from the server, and a fresh start of the app keeps the
        // badge at 3.
        esperar(() -> beneficios(lista(abrirBeneficios(main), 1)).getItem(0).leido);
        assertEquals("3", insignia(arrancar()));
    }

    /** Leaving the screen and coming back keeps the user button hidden and the pager's two pages, no more. */
    @Test
    public void alVolverALaPantallaSigueSinBotonDeUsuarioYConDosPaginas() {
        arrancar();
        // Built with no intent; each pass waits for the list, then cycles the activity through
        // pause, stop, restart, start and resume, twice in all. Afterwards the list still has 2
        // items and the fragment manager holds exactly 2 fragments.
        ActivityController<BeneficiosActivity> pantalla = Robolectric.buildActivity(BeneficiosActivity.class).setup();
        for (int i = 0; i < 2; i++) {
            lista(pantalla.get(), 1);
            pantalla.pause().stop().restart().start().resume();
        }
        assertEquals(2, beneficios(lista(pantalla.get(), 1)).getCount());
        assertEquals(View.GONE, pantalla.get().findViewById(R.id.btn_usuario).getVisibility());
        assertEquals(2, pantalla.get().getSupportFragmentManager().getFragments().size());
    }

    /** A screen that was closed no longer takes the notice of a benefit read on another. */
    @Test
    public void unaPantallaCerradaNoRecibeElAvisoDeUnBeneficioLeido() {
        arrancar();
        ActivityController<BeneficiosActivity> cerrada = Robolectric.buildActivity(BeneficiosActivity.class).setup();
        // Destroyed before a benefit is read elsewhere; its badge must stay at the old value of 4.
        cerrada.pause().stop().destroy();
        BeneficiosActivity beneficios = abrir(new Intent(app, BeneficiosActivity.class));
        tocar(lista(beneficios, 1), 0);
        esperar(() -> "3".equals(insignia(beneficios)));
        assertEquals("4", insignia(cerrada.get()));
    }

    @Test
    public void laCajaPromocionalAbreLaPaginaDelCodigoOAvisaSiEstaVacia() {
        BeneficiosActivity beneficios = abrirBeneficios(arrancar());
        // With an empty code field, the button only shows the promo code toast and opens nothing.
        beneficios.findViewById(R.id.btn_comprobar_pie).performClick();
        assertEquals(app.getString(R.string.beneficios_promocode), ShadowToast.getTextOfLatestToast());

        ((EditText) beneficios.findViewById(R.id.et_pie)).setText("NIEVE10");
        beneficios.findViewById(R.id.btn_comprobar_pie).performClick();
        Intent web = siguienteActividad();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The typed code is appended as the p query parameter of the promotions page.
        assertEquals(Uri.parse("https://skiresort.example/promociones/?p=NIEVE10"), web.getData());
    }

    @Test
    public void elDetalleMuestraElBeneficioYEliminarloLoQuitaDeLaLista() {
        arrancar();
        entrar(ANA, "Nieve2026");
        BeneficioDetalleActivity detalle = abrirDetalle(abrir(new Intent(app, BeneficiosActivity.class)), 0, 0);
        assertEquals("10 € de descuento en tu forfait", texto(detalle, R.id.txt_producto));
        assertEquals("Usa el código NIEVE10 en la tienda", texto(detalle, R.id.txt_entradilla));
        assertEquals("NIEVE10", texto(detalle, R.id.txt_codigo));
        assertEquals("<p>Descuento de 10 € en el forfait de un día.</p>",
                shadowOf((WebView) detalle.findViewById(R.id.txt_texto_not)).getLastLoadDataWithBaseURL().data);
        esperar(() -> detalle.findViewById(R.id.progress_imagen).getVisibility() == View.INVISIBLE
                && detalle.findViewById(R.id.progress_patrocinador).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, detalle.findViewById(R.id.img_imagen).getVisibility());
        assertEquals(View.VISIBLE, detalle.findViewById(R.id.img_patrocinador).getVisibility());
        assertEquals("Condiciones", texto(detalle, R.id.btn_enlace));
        detalle.findViewById(R.id.btn_enlace).performClick();
        assertEquals(Uri.parse("https://skiresort.example/promociones/?p=NIEVE10"), siguienteActividad().getData());

        // Delete asks for confirmation; the positive button of the latest dialog confirms it.
        detalle.findViewById(R.id.btn_eliminar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the toast and finish are checked after the
        // delete has been handled.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.beneficio_eliminado), ShadowToast.getTextOfLatestToast());
        assertTrue(detalle.isFinishing());
        // Reopening the screen shows one online benefit left out of two.
        esperar(() -> beneficios(lista(abrir(new Intent(app, BeneficiosActivity.class)), 0)).getCount() == 1);
    }

    /** Only online (tipo 1) benefits can be deleted; others open their own link, or show no button without one. */
    @Test
    public void unBeneficioDeTaquillaNoSeEliminaYAbreSuEnlace() {
        arrancar();
        entrar(ANA, "Nieve2026");
        BeneficiosActivity beneficios = abrir(new Intent(app, BeneficiosActivity.class));
        // The second in-store benefit has no delete button, and its "Tienda" link opens a page on
        // the test server.
        BeneficioDetalleActivity detalle = abrirDetalle(beneficios, 1, 1);
        assertEquals(View.GONE, detalle.findViewById(R.id.btn_eliminar).getVisibility());
        assertEquals("Tienda", texto(detalle, R.id.btn_enlace));
        detalle.findViewById(R.id.btn_enlace).performClick();
        assertEquals(Uri.parse(servidor.getUrlBase() + "/paginas/alquiler.html"), siguienteActividad().getData());

        // The first in-store benefit has no link, so its link button is hidden.
        BeneficioDetalleActivity sinEnlace = abrirDetalle(beneficios, 1, 0);
        assertEquals(View.GONE, sinEnlace.findViewById(R.id.btn_enlace).getVisibility());
    }

    @Test
    public void unaPestanaSinBeneficiosMuestraElAvisoDeNoDisponible() {
        arrancar();
        entrar(ANA, "Nieve2026");
        String ticket = ((MainApplication) app).getLoginPersist().ticket;
        // Both online benefits, ids "1" and "2", are deleted straight through WebService before
        // the screen opens, which leaves that tab empty.
        WebService.beneficioEliminado(ticket, null, 1, "1");
        WebService.beneficioEliminado(ticket, null, 1, "2");
        BeneficiosActivity beneficios = abrir(new Intent(app, BeneficiosActivity.class));
        assertEquals(0, beneficios(lista(beneficios, 0)).getCount());
        // The empty online tab shows the not-available view, while the in-store tab keeps its 2
        // benefits and hides that view.
        assertEquals(View.VISIBLE, pestana(beneficios, 0).findViewById(R.id.vw_no_disponible).getVisibility());
        // Waits until the page holds btn_comprobar before checking the other tab.
        esperar(() -> pestana(beneficios, 0).findViewById(R.id.btn_comprobar) != null);
        assertEquals(View.GONE, pestana(beneficios, 1).findViewById(R.id.vw_no_disponible).getVisibility());
        assertEquals(2, beneficios(lista(beneficios, 1)).getCount());
    }
}
