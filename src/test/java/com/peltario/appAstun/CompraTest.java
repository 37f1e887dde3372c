/*
 * Robolectric tests that drive the purchase flow against the test server held by PruebaApp as
 * servidor: cart editing, building the sale, payment methods and their conditions, the gateway and
 * its result, the VentaActivity checkout, and the purchases and orders screens. The helpers build
 * on each other. tienda signs in, opens the shop and picks a card, and stores the shop in the
 * shared tienda field, which devolver and pagina read, so tienda must run before either. forfait
 * yields the follow-up dialog that carrito turns into a cart screen, and metodos, aceptarYElegir
 * and navegar carry the cart through to the gateway. The static MainApplication.carrito is shared
 * state that tests both seed directly and inspect afterwards.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.FormasPagoActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.activities.MisComprasActivity;
import com.peltario.appAstun.activities.MisPedidosActivity;
import com.peltario.appAstun.activities.ResultadoPagoActivity;
import com.peltario.appAstun.activities.SkipassSeleccionaActivity;
import com.peltario.appAstun.activities.VentaActivity;
import com.peltario.appAstun.activities.WebViewActivity;
import com.peltario.appAstun.fragments.AlquilerFragment;
import com.peltario.appAstun.fragments.CompraForfaitFragment;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.model.Lineas;
import com.peltario.appAstun.webservice.model.Producto;
import com.peltario.appAstun.webservice.model.ProductosVenta;
import com.peltario.appAstun.webservice.model.Venta;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J50-J56: the cart, the sale and its payment methods, the gateway and the payment result, the other checkout
 * (VentaActivity) and the contact's purchases and orders. Robolectric has no WebView engine, so the tests play it:
 * they load the gateway page and hand where it leads to the app's WebViewClient.
 */
@Config(qualifiers = "w360dp-h800dp")
public class CompraTest extends PruebaApp {

    /**
     * Card number expected as numeroForfait on the sale line of the existing card that tienda
     * picks from the selection list.
     */
    private static final String TARJETA_ANA = "01161470935355256345618";

    /**
     * Shop screen opened by tienda; null until tienda runs, and devolver, pagina and several tests
     * read it.
     */
    private GrillaActivity tienda;

    /** Ana, logged in, in the shop (opened with a promotion code when given) with her card or a new one chosen. */
    private void tienda(String codigo, boolean nueva) {
        // arrancar starts the main screen and entrar signs in with a fixture account, so later
        // server calls carry a contact.
        MainActivity main = arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        // With a code, the grid is opened directly with it as the "codigo" extra; without one,
        // this intent is replaced by whatever the main screen's shop button starts.
        Intent grilla = new Intent(app, GrillaActivity.class).putExtra("codigo", codigo);
        if (codigo == null) {
            main.findViewById(R.id.btn_tienda).performClick();
            grilla = siguienteActividad();
        }
        tienda = abrir(grilla);
        // The shop's adapter only exists once its data has loaded, so clicking earlier could act
        // on an empty screen.
        esperar(() -> tienda.adapter != null);
        if (codigo != null) {
            // With a promotion code the grilla_lista list must also have its adapter, because the
            // promotion test takes its first row right after.
            esperar(() -> ((RecyclerView) tienda.findViewById(R.id.grilla_lista)).getAdapter() != null);
        }
        // The card button first starts a login screen; the selection screen is only started once
        // the shop has received the login result, so this order is required.
        tienda.findViewById(R.id.btn_grilla_tarjeta).performClick();
        Intent login = siguienteActividad();
        devolver(login, abrir(login));
        Intent elegir = siguienteActividad();
        SkipassSeleccionaActivity tarjetas = abrir(elegir);
        ListView lista = tarjetas.findViewById(R.id.lst_skipass);
        // Waits for at least one listed card, so that position 0 exists for performItemClick.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        // nueva taps the button for having no skipass, which leads to a new card; otherwise the
        // first listed card is chosen.
        if (nueva) {
            tarjetas.findViewById(R.id.btn_no_tengo_skipass).performClick();
        } else {
            lista.performItemClick(null, 0, 0);
        }
        // The result code and intent are only final once the screen is finishing, so devolver must
        // not run earlier.
        esperar(tarjetas::isFinishing);
        devolver(elegir, tarjetas);
    }

    /**
     * Delivers a finished sub-screen's recorded result code and data to tienda as the result for
     * the given request intent.
     */
    private void devolver(Intent pedido, Activity hecha) {
        shadowOf(tienda).receiveResult(pedido, shadowOf(hecha).getResultCode(), shadowOf(hecha).getResultIntent());
    }

    /** The list of the shop page of that class, once its rows show. */
    private RecyclerView pagina(Class<? extends Fragment> clase, int lista) {
        // A one-element array lets the lambda store the found list, since lambdas may only capture
        // effectively final locals.
        final RecyclerView[] filas = new RecyclerView[1];
        esperar(() -> {
            // The fragment list is scanned again on every check because the page may be attached
            // after the first one; the last matching fragment with a view wins.
            for (Fragment f : tienda.getSupportFragmentManager().getFragments()) {
                if (clase.isInstance(f) && f.getView() != null) {
                    filas[0] = f.getView().findViewById(lista);
                }
            }
            // At least one laid-out child is required, so callers can take getChildAt straight
            // away.
            return filas[0] != null && filas[0].getChildCount() > 0;
        });
        return filas[0];
    }

    /** Adds the forfait of that row, without insurance, to the chosen card; returns the follow-up dialog. */
    private Dialog forfait(int fila) {
        // Tapping a day card first asks about insurance; dialogoTras(null) accepts any showing
        // dialog, and tapping "no" leads to the purchase dialog, which must differ from the
        // insurance one.
        pagina(CompraForfaitFragment.class, R.id.recycler_dias_forfait).getChildAt(fila).findViewById(R.id.card_dias).performClick();
        Dialog seguro = dialogoTras(null);
        seguro.findViewById(R.id.btn_no).performClick();
        return dialogoTras(seguro);
    }

    private static Dialog dialogoTras(Dialog anterior) {
        // The latest dialog must be a different one from the one passed in and must be showing;
        // passing the earlier dialog skips past it while it is still the latest.
        esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The follow-up dialog's "pay" button opens the cart. */
    private CarritoActivity carrito(Dialog compra) {
        // The dialog's pay button starts CarritoActivity, which is then created through abrir.
        compra.findViewById(R.id.btn_pago).performClick();
        return abrir(siguienteActividad());
    }

    private static View fila(RecyclerView lista, int i) {
        // RecyclerView only binds rows near the visible area, so the helper waits for enough
        // items, scrolls to row i and waits for its holder before returning the bound view.
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() > i);
        lista.scrollToPosition(i);
        esperar(() -> lista.findViewHolderForAdapterPosition(i) != null);
        return lista.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Row i of the products of the cart's card c. */
    private static View producto(CarritoActivity carrito, int c, int i) {
        // Two levels: card row c of the outer recycler_tarjetas, then product row i of that card's
        // own recycler_productos.
        return fila(fila(carrito.findViewById(R.id.recycler_tarjetas), c).findViewById(R.id.recycler_productos), i);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void confirmar() {
        // Accepts the latest AlertDialog, which in these tests is the delete confirmation raised
        // by a delete button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
    }

    private FormasPagoActivity metodos(CarritoActivity carrito) {
        // Paying from the cart opens FormasPagoActivity; waiting for its first row makes sure the
        // methods have arrived before a test uses them.
        carrito.findViewById(R.id.btn_pago).performClick();
        FormasPagoActivity metodos = abrir(siguienteActividad());
        fila(metodos.findViewById(R.id.recycler_formas_pago), 0);
        return metodos;
    }

    /** Ticks the conditions and, once the list is rebuilt with them, taps the first method. */
    private static void aceptarYElegir(FormasPagoActivity metodos) {
        RecyclerView lista = metodos.findViewById(R.id.recycler_formas_pago);
        // Ticking the conditions replaces the list's adapter, so the old one is kept to detect the
        // change; tapping a row of the old list would meet the conditions check instead.
        RecyclerView.Adapter<?> sinCondiciones = lista.getAdapter();
        ((CheckBox) metodos.findViewById(R.id.cb_condiciones)).setChecked(true);
        esperar(() -> lista.getAdapter() != sinCondiciones);
        fila(lista, 0).findViewById(R.id.btn_forma_pago).performClick();
    }

    /** Plays the WebView: loads the gateway page and hands the page it leads to to the app's client. */
    private static void navegar(WebViewActivity pasarela) throws IOException {
        WebView web = pasarela.findViewById(R.id.web_view);
        // The shadow WebView only records the last loaded URL, so the page is fetched over real
        // HTTP from the test server, and the \A delimiter makes Scanner return the whole body as
        // one token.
        try (Scanner pagina = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
            // Keeps what follows "url=" up to the next double quote, with (?s) so the match spans
            // lines; a body holding content="0;url=/fin?o=1" yields /fin?o=1, and a body with no
            // match comes back unchanged.
            String destino = pagina.useDelimiter("\\A").next().replaceAll("(?s).*url=([^\"]*)\".*", "$1");
            // Hands the destination to the app's WebViewClient, as a real WebView would when the
            // page redirects.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, destino);
        }
    }

    /**
     * Expected texts come from resources, so assertions follow the strings the app itself uses.
     */
    private String s(int id) {
        return app.getString(id);
    }

    @Test
    public void elCarritoMuestraLasTarjetasConSusProductosSubeYBajaUnidadesEnSusLimitesYBorra() {
        tienda(null, false);
        Dialog compra = forfait(1);
        // A services card with an empty number gets two dated taquillas priced 5 with cantidadMax
        // 1; it is added to the static cart before the cart screen opens, so it becomes card row
        // 1.
        TarjetasCarrito servicios = new TarjetasCarrito("", s(R.string.servicios));
        for (String fecha : new String[]{"14/2/2027", "16/2/2027"}) {
            Producto taquilla = new Producto();
            taquilla.id = 890;
            taquilla.nombre = "Taquilla día " + fecha;
            taquilla.precio = new BigDecimal(5);
            taquilla.datado = true;
            taquilla.fechaUso = fecha;
            taquilla.cantidadMax = 1;
            taquilla.productoTipoId = 10;
            servicios.añadirProducto(taquilla, 1);
        }
        MainApplication.carrito.tarjetas.add(servicios);
        CarritoActivity carrito = carrito(compra);
        TextView total = carrito.findViewById(R.id.txt_total);

        assertEquals("Mi forfait", texto(fila(carrito.findViewById(R.id.recycler_tarjetas), 0), R.id.txt_tarjeta));
        // Deletes product row 1 of the services card; after confirming, the remaining last product
        // must be the first of the two dates, which shows the row maps to the right product.
        producto(carrito, 1, 1).findViewById(R.id.btn_eliminar).performClick();
        confirmar();
        assertEquals("14/2/2027", servicios.productos.get(servicios.productos.size() - 1).fechaUso);
        View dias = producto(carrito, 0, 0), dia = producto(carrito, 1, 0);
        assertEquals("Forfait 2 días", texto(dias, R.id.txt_nombre));
        assertEquals("Taquilla día 14/2/2027 " + s(R.string.producto_dia) + " 14/2/2027", texto(dia, R.id.txt_nombre));
        // 93 is 88 for the two-day forfait plus 5 for the one taquilla left.
        assertEquals(s(R.string.total) + " 93€", total.getText().toString());

        // One more unit gives 2 × 88 = 176 on the row and 176 + 5 = 181 as the total.
        dias.findViewById(R.id.boton_mas).performClick();
        assertEquals("2ud", texto(dias, R.id.txt_unidades));
        assertEquals("176€", texto(dias, R.id.txt_precio));
        assertEquals(s(R.string.total) + " 181€", total.getText().toString());
        // Two taps on minus from 2 units leave 1 unit, so the count does not drop below one.
        dias.findViewById(R.id.boton_menos).performClick();
        dias.findViewById(R.id.boton_menos).performClick();
        assertEquals("1ud", texto(dias, R.id.txt_unidades));
        // cantidadMax is 1 for the taquilla, so plus shows cantidad_excedida and the count stays
        // at 1.
        dia.findViewById(R.id.boton_mas).performClick();
        assertEquals(s(R.string.cantidad_excedida), ShadowToast.getTextOfLatestToast());
        assertEquals("1ud", texto(dia, R.id.txt_unidades));

        // Deleting the card's only product finishes this cart screen and starts a new one, which
        // is opened next.
        dias.findViewById(R.id.btn_eliminar).performClick();
        confirmar();
        assertEquals(s(R.string.producto_eliminado), ShadowToast.getTextOfLatestToast());
        assertTrue(carrito.isFinishing());
        carrito = abrir(siguienteActividad());
        fila(carrito.findViewById(R.id.recycler_tarjetas), 1).findViewById(R.id.boton_eliminar).performClick();
        confirmar();
        assertEquals(s(R.string.productos_eliminados), ShadowToast.getTextOfLatestToast());
        // CarritoActivity.txtTotal is static, so it is read from the class rather than from the
        // reopened screen's view.
        assertEquals(s(R.string.total) + " 0€", CarritoActivity.txtTotal.getText().toString());

        // With nothing left, pay only shows carrito_vacio and starts no screen.
        carrito.findViewById(R.id.btn_pago).performClick();
        assertEquals(s(R.string.carrito_vacio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unaTarjetaNuevaConSoloLaLlaveNoSePagaYLaLlaveVaEnElTotalPeroNoEnLasLineas() {
        // A new card is named with nuevo_forfait plus " 1"; on its own it holds only the card
        // product, shown without plus or delete buttons.
        tienda(null, true);
        String alias = s(R.string.nuevo_forfait) + " 1";
        tienda.findViewById(R.id.btn_grilla_carrito).performClick();
        CarritoActivity carrito = abrir(siguienteActividad());
        View llave = producto(carrito, 1, 0);
        assertEquals("Tarjeta forfait", texto(llave, R.id.txt_nombre));
        assertEquals(View.GONE, llave.findViewById(R.id.boton_mas).getVisibility());
        assertEquals(View.GONE, llave.findViewById(R.id.btn_eliminar).getVisibility());
        // Paying with only that product is refused with controltipoproducto followed by the card's
        // alias, and no screen starts.
        carrito.findViewById(R.id.btn_pago).performClick();
        assertEquals(s(R.string.controltipoproducto) + alias, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // After forfait row 0 is added, cargaVenta gives one line flagged nuevo with an empty
        // number and only product 101, while the total of 49 also counts the card product, as the
        // test name states.
        carrito = carrito(forfait(0));
        Venta venta = metodos(carrito).cargaVenta();
        assertEquals(1, venta.lineas.size());
        Lineas linea = venta.lineas.get(0);
        assertTrue(linea.nuevo);
        assertEquals("", linea.numeroForfait);
        assertEquals(1, linea.productos.size());
        assertEquals(101, (int) linea.productos.get(0).productoId);
        assertEquals(0, new BigDecimal(49).compareTo(venta.total));

        // Removing the new card leaves one card in the cart and resets the shop's card button to
        // "FORFAIT".
        fila(carrito.findViewById(R.id.recycler_tarjetas), 1).findViewById(R.id.boton_eliminar).performClick();
        confirmar();
        assertEquals(s(R.string.productos_eliminados), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainApplication.carrito.tarjetas.size());
        assertEquals("FORFAIT", GrillaActivity.mBtnSelTarjeta.getText().toString());
    }

    @Test
    public void unaTarjetaQueQuedaVaciaNoEscondeLaQueLuegoOcupaSuFila() {
        tienda(null, true);
        TarjetasCarrito servicios = new TarjetasCarrito("", s(R.string.servicios));
        // The third constructor argument marks this second card like the new one; each card gets
        // one undated taquilla so each shows as its own row.
        TarjetasCarrito otra = new TarjetasCarrito("", s(R.string.nuevo_forfait) + " 2", true);
        for (TarjetasCarrito t : new TarjetasCarrito[]{servicios, otra}) {
            Producto p = new Producto();
            p.id = 890;
            p.nombre = "Taquilla día";
            p.precio = new BigDecimal(5);
            p.cantidadMax = 1;
            t.añadirProducto(p, 1);
            MainApplication.carrito.tarjetas.add(t);
        }
        tienda.findViewById(R.id.btn_grilla_carrito).performClick();
        CarritoActivity carrito = abrir(siguienteActividad());
        RecyclerView tarjetas = carrito.findViewById(R.id.recycler_tarjetas);

        // Deleting a card's products hides its row (GONE) instead of removing it from the list.
        fila(tarjetas, 2).findViewById(R.id.boton_eliminar).performClick();
        confirmar();
        assertEquals(View.GONE, fila(tarjetas, 2).getVisibility());
        // After another card is removed, the row at that position now shows the other card and
        // must be visible again, so visibility has to be set each time a row is bound, not only
        // when it is hidden.
        fila(tarjetas, 1).findViewById(R.id.boton_eliminar).performClick();
        confirmar();
        View ultima = fila(tarjetas, 2);
        assertEquals(otra.alias, texto(ultima, R.id.txt_tarjeta));
        assertEquals(View.VISIBLE, ultima.getVisibility());
    }

    @Test
    public void pagadosLosServiciosOtroAlquilerVaAUnaTarjetaDeServiciosNueva() throws IOException {
        // setPagado(true) makes the test server report the sale as paid, so the gateway ends at
        // the result screen.
        servidor.setPagado(true);
        tienda(null, false);
        Dialog compra = forfait(1);
        compra.findViewById(R.id.btn_otros_servicios).performClick();
        dialogoTras(compra).findViewById(R.id.btn_alquiler).performClick();
        View alquiler = pagina(AlquilerFragment.class, R.id.recycler_view).getChildAt(0).findViewById(R.id.card_alquiler);
        // Two taps put two units of the first rental into the cart before paying.
        alquiler.performClick();
        alquiler.performClick();
        // dialogoTras(compra) waits for a purchase dialog other than the first one, shown after
        // the rental was added.
        aceptarYElegir(metodos(carrito(dialogoTras(compra))));
        navegar(abrir(siguienteActividad()));
        // The result screen's back button leads to MainActivity once the payment is done.
        abrir(siguienteActividad()).findViewById(R.id.btn_volver).performClick();
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());

        // The rental view from before the payment is tapped again; it must go to a new services
        // card, so the cart holds two cards, the services one with a single product and a total
        // quantity of 1.
        alquiler.performClick();
        assertEquals(2, MainApplication.carrito.tarjetas.size());
        TarjetasCarrito servicios = MainApplication.carrito.tarjetas.get(1);
        assertEquals(s(R.string.servicios), servicios.alias);
        assertEquals(1, servicios.productos.size());
        assertEquals(1, MainApplication.carrito.getTotalCantidad());
    }

    @Test
    public void laVentaLlevaUnaLineaPorTarjetaConElPrecioUnitarioElTotalYElCodigoDeLaPromocion() {
        // Opens the shop with the promotion code, so grilla_lista lists promotions and the first
        // one is added to the chosen card.
        tienda("NIEVE10", false);
        RecyclerView promociones = tienda.findViewById(R.id.grilla_lista);
        fila(promociones, 0).findViewById(R.id.btn_add).performClick();
        Dialog compra = forfait(1);
        compra.findViewById(R.id.btn_otros_servicios).performClick();
        dialogoTras(compra).findViewById(R.id.btn_alquiler).performClick();
        pagina(AlquilerFragment.class, R.id.recycler_view).getChildAt(0).findViewById(R.id.card_alquiler).performClick();
        CarritoActivity carrito = carrito(dialogoTras(compra));
        // Product row 1 of card 0 is the forfait, added after the promotion; plus makes it 2
        // units.
        producto(carrito, 0, 1).findViewById(R.id.boton_mas).performClick();

        // cargaVenta builds one line per card: the card line (tipo 1) lists the promotion with its
        // code, then the forfait with cantidad 2 and importe 88, a unit price and not 176.
        Venta venta = metodos(carrito).cargaVenta();
        assertEquals(2, venta.lineas.size());
        Lineas tarjeta = venta.lineas.get(0), servicios = venta.lineas.get(1);
        assertEquals(1, (int) tarjeta.tipo);
        assertEquals(TARJETA_ANA, tarjeta.numeroForfait);
        ProductosVenta promocion = tarjeta.productos.get(0), dias = tarjeta.productos.get(1);
        assertEquals(301, (int) promocion.productoId);
        assertEquals("NIEVE10", promocion.promoCodigo);
        assertEquals(102, (int) dias.productoId);
        assertEquals(2, (int) dias.cantidad);
        assertEquals(0, new BigDecimal(88).compareTo(dias.importe));
        assertNull(dias.promoCodigo);
        assertEquals(2, (int) servicios.tipo);
        assertEquals(251, (int) servicios.productos.get(0).productoId);
        // The expected total has three terms, one per product, the middle one being 2 units at 88.
        assertEquals(0, new BigDecimal(36 + 2 * 88 + 25).compareTo(venta.total));
    }

    @Test
    public void losMetodosPidenLasCondicionesYConEllasLaVentaAbreLaPasarela() {
        tienda(null, false);
        FormasPagoActivity metodos = metodos(carrito(forfait(1)));
        RecyclerView lista = metodos.findViewById(R.id.recycler_formas_pago);
        // The list holds four methods; the one at row 2 carries a left compound drawable as its
        // icon.
        assertEquals(4, lista.getAdapter().getItemCount());
        Button monedero = fila(lista, 2).findViewById(R.id.btn_forma_pago);
        assertEquals("Monedero Astún", monedero.getText().toString());
        assertNotNull(monedero.getCompoundDrawables()[0]);

        // Before the conditions are ticked, tapping a method only shows condiciones_pago.
        fila(lista, 0).findViewById(R.id.btn_forma_pago).performClick();
        assertEquals(s(R.string.condiciones_pago), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        aceptarYElegir(metodos);
        Intent pasarela = siguienteActividad();
        assertEquals(WebViewActivity.class.getName(), pasarela.getComponent().getClassName());
        // The gateway gets the sale id answered by the server, 1001, and a URL carrying it as o
        // with an h parameter.
        assertEquals(1001, pasarela.getIntExtra("ventaId", 0));
        assertTrue(pasarela.getStringExtra("url").startsWith(servidor.getUrlBase() + "/recargasApp/appPrevioPago.aspx?o=1001&h="));
    }

    @Test
    public void siLaVentaNoLlegaAlServidorElMetodoNoAbreLaPasarelaNiCaeLaApp() {
        tienda(null, false);
        FormasPagoActivity metodos = metodos(carrito(forfait(1)));
        // An empty answer for nuevaVenta means the sale is never created; the step runs inside
        // sinFallosEnHilos and must start no screen.
        servidor.setResultado("nuevaVenta", "");
        sinFallosEnHilos(() -> aceptarYElegir(metodos));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laPasarelaSinPagarMuestraElErrorYVuelveALosMetodos() throws IOException {
        tienda(null, false);
        aceptarYElegir(metodos(carrito(forfait(1))));
        WebViewActivity pasarela = abrir(siguienteActividad());

        // Without setPagado the gateway leads to an unpaid destination: the client shows
        // error_pago, finishes back to the methods and keeps the cart's single unit.
        navegar(pasarela);

        assertEquals(s(R.string.error_pago), ShadowToast.getTextOfLatestToast());
        assertTrue(pasarela.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, MainApplication.carrito.getTotalCantidad());
    }

    @Test
    public void pagadaLaPasarelaAbreElResultadoQueMuestraLaCompraYVaciaElCarrito() throws IOException {
        // With the sale paid, the client shows pago_exitoso and starts ResultadoPagoActivity.
        servidor.setPagado(true);
        tienda(null, false);
        aceptarYElegir(metodos(carrito(forfait(1))));
        navegar(abrir(siguienteActividad()));
        assertEquals(s(R.string.pago_exitoso), ShadowToast.getTextOfLatestToast());

        ResultadoPagoActivity resultado = abrir(siguienteActividad());
        View pantalla = resultado.getWindow().getDecorView();
        // The server answers order 1001 with an amount of 88, its locator and operation number;
        // the date is only checked to be non-empty.
        assertEquals("1001", texto(pantalla, R.id.txt_numero_orden_res));
        assertEquals("88€", texto(pantalla, R.id.txt_importe_res));
        assertEquals("AST001001", texto(pantalla, R.id.txt_localizador_res));
        assertEquals("501001", texto(pantalla, R.id.txt_numero_operacion_res));
        assertFalse(texto(pantalla, R.id.txt_fecha_res).isEmpty());
        View tarjeta = fila(resultado.findViewById(R.id.recycler_carrito), 0);
        // The purchased card and its rows are shown read-only, without delete or plus buttons.
        assertEquals(View.GONE, tarjeta.findViewById(R.id.boton_eliminar).getVisibility());
        View linea = fila(tarjeta.findViewById(R.id.recycler_productos), 0);
        assertEquals("Forfait 2 días", texto(linea, R.id.txt_nombre));
        assertEquals(View.GONE, linea.findViewById(R.id.boton_mas).getVisibility());

        // Going back empties the cart and returns to MainActivity.
        resultado.findViewById(R.id.btn_volver).performClick();
        assertTrue(MainApplication.carrito.getTodosLosProductos().isEmpty());
        assertEquals(MainActivity.class.getName(), siguienteActividad().getComponent().getClassName());
    }

    @Test
    public void elPagoCorrectoSinRespuestaDelServidorNoDetieneLaPantallaYAvisaDelError() throws IOException {
        arrancar();
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("ventaId", 7)
                .putExtra("url", servidor.getUrlBase() + "/recargasApp/appPrevioPago.aspx?o=7&h=0");
        // Port 0 takes a free loopback port; with a backlog of 10, connections queue even while
        // nothing accepts them, and accept gives up after 10 seconds.
        try (ServerSocket lento = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            lento.setSoTimeout(10000);
            String ok = "http://127.0.0.1:" + lento.getLocalPort() + "/recargasApp/appFinalizadoOk.aspx";
            // Two OK destinations: with o=7 the test answers the app's request itself, and without
            // it the socket is closed, so any connection to it fails.
            for (String destino : new String[]{ok + "?o=7", ok}) {
                WebViewActivity pasarela = abrir(intent);
                WebView web = pasarela.findViewById(R.id.web_view);
                long inicio = System.currentTimeMillis();
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, destino);
                // The call must return within 2 seconds and the screen must stay open, showing
                // that the follow-up request does not block the calling thread.
                assertTrue(System.currentTimeMillis() - inicio < 2000);
                assertFalse(pasarela.isFinishing());
                if (destino.equals(ok)) {
                    lento.close();
                } else {
                    // Reads the request's header lines up to the blank one, then answers 200 with
                    // a 10-byte body that is not JSON.
                    try (Socket conexion = lento.accept()) {
                        Scanner peticion = new Scanner(conexion.getInputStream(), "UTF-8");
                        while (!peticion.nextLine().isEmpty()) {
                            // the request's lines, up to the blank one
                        }
                        conexion.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nno es json".getBytes("UTF-8"));
                    }
                }
                // A reply the app cannot use, or a failed connection, both end with the screen
                // finishing and error_generico shown, and no result screen starts.
                esperar(pasarela::isFinishing);
                assertEquals(s(R.string.error_generico), ShadowToast.getTextOfLatestToast());
            }
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laOtraCompraAvisaSiNoHayMetodosYNoDevuelveLosControlesConLaVentaEnCurso() throws IOException {
        tienda(null, false);
        forfait(1);
        // The property is read again when a request is made, so pointing it at a missing path
        // makes the methods request of the next VentaActivity fail: error_generico and no adapter.
        String ws = System.getProperty("appastun.url.ws");
        System.setProperty("appastun.url.ws", servidor.getUrlBase() + "/no-existe");
        VentaActivity sinMetodos = abrir(new Intent(app, VentaActivity.class));
        esperar(() -> s(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((RecyclerView) sinMetodos.findViewById(R.id.recycler_formas_pago)).getAdapter());

        System.setProperty("appastun.url.ws", ws);
        // An ActivityController is kept so the screen can be paused and resumed while a request is
        // pending.
        ActivityController<VentaActivity> control = Robolectric.buildActivity(VentaActivity.class, new Intent(app, VentaActivity.class)).setup();
        VentaActivity venta = control.get();
        fila(venta.findViewById(R.id.recycler_formas_pago), 0);
        View continuar = venta.findViewById(R.id.btn_continuar);
        try (ServerSocket lento = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections into its backlog but never answers, so the sale
            // request started by continuar stays pending.
            System.setProperty("appastun.url.ws", "http://127.0.0.1:" + lento.getLocalPort() + "/ws/wservice.ashx");
            continuar.performClick();
            // Hidden while the sale is pending, the continue button stays hidden across pause and
            // resume, and back does not finish the screen.
            control.pause().resume();
            assertEquals(View.GONE, continuar.getVisibility());
            venta.onBackPressed();
            assertFalse(venta.isFinishing());
        }
        // Closing the socket when the block ends makes the request fail, after which the button
        // shows again; no screen starts.
        esperar(() -> continuar.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laOtraCompraListaLosMetodosVaALaPasarelaOPagaEnUnClic() {
        tienda(null, false);
        forfait(1);
        // Threads alive before the screen opens, so esperarHilos can wait for the ones started
        // afterwards.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        VentaActivity venta = abrir(new Intent(app, VentaActivity.class));
        // The screen asks for its methods on create and again on resume: each step waits for what the last one started.
        esperarHilos(antes);
        RecyclerView lista = venta.findViewById(R.id.recycler_formas_pago);
        // Row 0 is the bank card method with the webpay marker, and row 1 shows the visa marker.
        View tarjeta = fila(lista, 0), visa = fila(lista, 1);
        assertEquals("Tarjeta bancaria", texto(tarjeta, R.id.txt_forma_pago));
        assertEquals(View.VISIBLE, tarjeta.findViewById(R.id.vw_forma_pago_webpay).getVisibility());
        assertEquals(View.VISIBLE, visa.findViewById(R.id.vw_forma_pago_visa).getVisibility());

        // Continuing with the default method opens the gateway with the sale id passed as v
        // instead of o.
        venta.findViewById(R.id.btn_continuar).performClick();
        Intent pasarela = siguienteActividad();
        assertEquals(WebViewActivity.class.getName(), pasarela.getComponent().getClassName());
        assertTrue(pasarela.getStringExtra("url").startsWith(servidor.getUrlBase() + "/recargasApp/appPrevioPago.aspx?v=1001&h="));
        esperarHilos(antes);

        // Row 3 is the one-click method; choosing its card and continuing with an unpaid sale
        // shows the server's failure text and starts nothing.
        View unClic = fila(lista, 3);
        assertEquals(View.VISIBLE, unClic.findViewById(R.id.vw_forma_pago_oneclick).getVisibility());
        unClic.findViewById(R.id.card_forma_pago).performClick();
        venta.findViewById(R.id.btn_continuar).performClick();
        esperar(() -> "El pago en un clic no se ha realizado".equals(ShadowToast.getTextOfLatestToast()));
        esperarHilos(antes);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the sale is paid, one-click skips the gateway and opens ResultadoPagoActivity with
        // the sale id and the amount as the string "88".
        servidor.setPagado(true);
        venta.findViewById(R.id.btn_continuar).performClick();
        Intent resultado = siguienteActividad();
        assertEquals(ResultadoPagoActivity.class.getName(), resultado.getComponent().getClassName());
        assertEquals(s(R.string.pago_exitoso), ShadowToast.getTextOfLatestToast());
        assertEquals(1003, resultado.getIntExtra("ventaId", 0));
        assertEquals("88", resultado.getStringExtra("importe"));
    }

    /** Payment methods, purchases and orders that get no answer leave their screen as it was. */
    @Test
    public void metodosComprasYPedidosSinRespuestaNoCierranLaApp() {
        tienda(null, false);
        FormasPagoActivity metodos = metodos(carrito(forfait(1)));
        RecyclerView lista = metodos.findViewById(R.id.recycler_formas_pago);
        RecyclerView.Adapter<?> sinCondiciones = lista.getAdapter();
        // Empty answers for these three calls: ticking the conditions must leave the adapter from
        // before the tick in place, and the purchases and orders screens must open without
        // failing.
        servidor.setResultado("nuevaVentaFormasPago", "");
        servidor.setResultado("getComprasCliente", "");
        servidor.setResultado("getPedidosCliente", "");
        sinFallosEnHilos(() -> {
            ((CheckBox) metodos.findViewById(R.id.cb_condiciones)).setChecked(true);
            abrir(new Intent(app, MisComprasActivity.class));
            abrir(new Intent(app, MisPedidosActivity.class));
        });
        assertSame(sinCondiciones, lista.getAdapter());
    }

    @Test
    public void misComprasListaLasDelContactoOElAvisoSiNoTiene() {
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        Intent compras = new Intent(app, MisComprasActivity.class);
        RecyclerView lista = abrir(compras).findViewById(R.id.recycler_compras);
        View primera = fila(lista, 0);
        // The first account has seven purchases; the first row shows its sale id, locator and
        // total.
        assertEquals(7, lista.getAdapter().getItemCount());
        assertEquals("907", texto(primera, R.id.txt_ventaid_res));
        assertEquals("AST000907", texto(primera, R.id.txt_localizador_res));
        assertEquals("18€", texto(primera, R.id.txt_total_res));

        ((MainApplication) app).setContactoPersist(null);
        entrar("luis.martin@correo.es", "Pista2026");
        View vacia = abrir(compras).findViewById(R.id.txt_vacia);
        esperar(() -> vacia.getVisibility() == View.VISIBLE);
    }

    @Test
    public void misPedidosPaginaYMuestraLosProductosYElQRDeUnPedido() {
        arrancar();
        entrar("ana.perez@correo.es", "Nieve2026");
        View pedidos = abrir(new Intent(app, MisPedidosActivity.class)).getWindow().getDecorView();
        RecyclerView lista = pedidos.findViewById(R.id.recycler_pedidos);
        TextView numero = pedidos.findViewById(R.id.txt_num_pagina);
        // Page 1 is ready once the page number reads 1 and the list holds five rows.
        esperar(() -> "1".equals(numero.getText().toString()) && lista.getAdapter() != null && lista.getAdapter().getItemCount() == 5);
        esperar(() -> {
            // The click is repeated inside the wait until page 2 shows, since a click made before
            // the page is ready may not turn it.
            pedidos.findViewById(R.id.btn_siguiente).performClick();
            return "2".equals(numero.getText().toString());
        });
        // Page 2 holds one row; going back brings the five rows of page 1 again.
        assertEquals("Cafetería Truchas", texto(fila(lista, 0), R.id.txt_restaurante_res));
        assertEquals(1, lista.getAdapter().getItemCount());
        pedidos.findViewById(R.id.btn_anterior).performClick();
        esperar(() -> "1".equals(numero.getText().toString()) && lista.getAdapter().getItemCount() == 5);

        View primero = fila(lista, 0);
        assertEquals("Restaurante Sarrios", texto(primero, R.id.txt_restaurante_res));
        assertEquals("18€", texto(primero, R.id.txt_total_res));
        // The products button shows an AlertDialog whose view is a RecyclerView of the order's
        // products with name and quantity.
        primero.findViewById(R.id.btn_productos).performClick();
        View producto = fila((RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 0);
        assertEquals("Menú montaña", texto(producto, R.id.txt_nombre_res));
        assertEquals("1", texto(producto, R.id.txt_cantidad_res));

        AlertDialog productos = ShadowAlertDialog.getLatestAlertDialog();
        primero.findViewById(R.id.btn_qr).performClick();
        // The QR button opens a second dialog whose view is an ImageView; it counts only once it
        // differs from the products dialog and has a drawable.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != productos
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ImageView);
        assertNotNull(((ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getDrawable());
    }
}
