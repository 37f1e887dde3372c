/*
 * Robolectric tests that drive the shop screen (GrillaActivity) end to end. Each test starts the
 * app, often logs in with ANA and CLAVE, opens the shop and taps through its card and category
 * buttons or one of its six pager tabs. It then checks toasts, dialogs, button texts and the
 * products left on the cards of MainApplication.carrito. Server answers come from servidor, and a
 * test overrides one with setResultado; an empty string is used to make a request fail. tienda
 * keeps the shop's controller in grilla, so devolver and salirSinRespuesta act on the shop built
 * last. A screen the shop starts is opened with abrir and its result is handed back through
 * devolver.
 */
package com.peltario.appAstun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.activities.CarritoActivity;
import com.peltario.appAstun.activities.CategoriasClienteActivity;
import com.peltario.appAstun.activities.GrillaActivity;
import com.peltario.appAstun.activities.LoginActivity;
import com.peltario.appAstun.activities.MainActivity;
import com.peltario.appAstun.fragments.AlquilerFragment;
import com.peltario.appAstun.fragments.CombosFragment;
import com.peltario.appAstun.fragments.CompraForfaitFragment;
import com.peltario.appAstun.fragments.EscuelaFragment;
import com.peltario.appAstun.fragments.ParkingFragment;
import com.peltario.appAstun.fragments.TaquillaCalendarioFragment;
import com.peltario.appAstun.funciones.Funciones;
import com.peltario.appAstun.objects.TarjetasCarrito;
import com.peltario.appAstun.webservice.model.Producto;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import me.toptas.fancyshowcase.FancyShowCaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J42-J49: the shop (categories, card, cart button, guide), its six tabs and the promotional products of a code. */
public class TiendaTest extends PruebaApp {

    /**
     * Login pair typed into the login screen in the first test and passed to entrar elsewhere. The
     * tests that need cards or saved contact data log in with it before or after opening the shop.
     */
    private static final String ANA = "ana.perez@correo.es", CLAVE = "Nieve2026";
    /**
     * Controller of the shop last built by tienda(Intent). devolver pauses and resumes it and
     * salirSinRespuesta destroys it, so a test that builds a second shop acts on the second one
     * from then on.
     */
    private ActivityController<GrillaActivity> grilla;

    /**
     * Without logging in, the shop opens with the card guide and the ADULTO category, and the
     * empty cart only toasts. The card button removes the guide and starts the login screen;
     * logging in finishes it and fills the cart's cards. Picking the first card sets the button
     * text and the static flag, and moves the guide to the category step. The second of three
     * categories switches to INFANTIL, and the forfait list then shows the children's product
     * first.
     */
    @Test
    public void laTiendaMuestraGuiaCategoriasCarritoVacioYEligeTarjetaTrasEntrar() {
        MainActivity main = arrancar();
        GrillaActivity g = tienda(main);
        assertEquals("Selecciona tu tarjeta", guia(g));
        assertEquals("ADULTO", texto(g, R.id.btn_grilla_categoria_cliente));
        g.findViewById(R.id.btn_grilla_carrito).performClick();
        assertEquals(app.getString(R.string.carrito_vacio), ShadowToast.getTextOfLatestToast());

        g.findViewById(R.id.btn_grilla_tarjeta).performClick();
        assertNull(guia(g));
        Intent pedido = siguienteActividad();
        LoginActivity login = abrir(pedido);
        ((EditText) login.findViewById(R.id.edt_email)).setText(ANA);
        ((EditText) login.findViewById(R.id.edt_pass)).setText(CLAVE);
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are needed before handing back: the login screen finishing and at least
        // one card in the cart.
        esperar(() -> login.isFinishing() && !MainApplication.carrito.tarjetas.isEmpty());
        // The login result goes to the shop, which then starts the card picker that
        // elegirPrimeraTarjeta opens.
        devolver(g, pedido, login);
        elegirPrimeraTarjeta(g);
        assertEquals("Mi forfait", texto(g, R.id.btn_grilla_tarjeta));
        assertTrue(GrillaActivity.tarjetaSeleccionada);
        assertEquals("Elige la categoría", guia(g));

        g.findViewById(R.id.btn_grilla_categoria_cliente).performClick();
        pedido = siguienteActividad();
        CategoriasClienteActivity categorias = abrir(pedido);
        RecyclerView lista = categorias.findViewById(R.id.recycler_categorias);
        // The picker's list fills after its request answers; of its three rows, row 1 is the one
        // that yields INFANTIL.
        esperar(() -> lista.getChildCount() == 3);
        lista.getChildAt(1).performClick();
        devolver(g, pedido, categorias);
        assertNull(guia(g));
        assertEquals("INFANTIL", texto(g, R.id.btn_grilla_categoria_cliente));
        // The forfait page is looked up again because the category change reloads its list, and
        // filas waits until it has rows again.
        RecyclerView dias = filas(pagina(g, CompraForfaitFragment.class), R.id.recycler_dias_forfait);
        assertEquals("Forfait infantil 1 día", texto(dias.getChildAt(0), R.id.txt_nombre));
    }

    /**
     * Logged in but with no card chosen, tapping a forfait first asks for a card. The positive
     * button leads to login, which returns at once, and then to the card picker. Picking a card
     * rebuilds the pages, so the day list is fetched again before the forfait taps.
     */
    @Test
    public void elForfaitPideTarjetaYAnadeElParSinOConSeguroALaElegida() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        GrillaActivity g = tienda(main);
        RecyclerView dias = filas(pagina(g, CompraForfaitFragment.class), R.id.recycler_dias_forfait);
        dias.getChildAt(0).findViewById(R.id.card_dias).performClick();
        // The card prompt is an AlertDialog, so it is read through ShadowAlertDialog.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog elegir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.forfait_selecciona), shadowOf(elegir).getTitle().toString());
        elegir.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        tarjetaTrasEntrar(g);
        dias = filas(pagina(g, CompraForfaitFragment.class), R.id.recycler_dias_forfait);

        // Row 0 opens the insurance choice; its yes button carries the insurance price.
        Dialog seguro = tocarForfait(dias, 0);
        assertEquals("Con seguro (4€)", ((TextView) seguro.findViewById(R.id.btn_si)).getText().toString());
        seguro.findViewById(R.id.btn_no).performClick();
        // Answering the insurance dialog opens a second dialog offering what to do next; its pay
        // button starts the cart screen.
        Dialog compra = ShadowDialog.getLatestDialog();
        compra.findViewById(R.id.btn_pago).performClick();
        assertEquals(CarritoActivity.class.getName(), siguienteActividad().getComponent().getClassName());

        // Row 1 with insurance, then other services and parking: the pager lands on index 5, the
        // parking tab.
        tocarForfait(dias, 1).findViewById(R.id.btn_si).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_otros_servicios).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_parking).performClick();
        assertEquals(5, GrillaActivity.viewPager.getCurrentItem());

        List<Producto> productos = tarjeta("Mi forfait").productos;
        assertEquals("Forfait 1 día", productos.get(0).nombre);
        assertFalse(productos.get(0).seguro);
        assertEquals("Forfait 2 días con seguro", productos.get(1).nombre);
        assertTrue(productos.get(1).seguro);
        // Worked total: the cart button shows 141€ for the two products, so with 95 for the
        // two-day forfait with insurance, the one-day forfait without it comes to 46. The badge
        // counts 2 products.
        assertEquals(new BigDecimal(95), productos.get(1).precio);
        assertEquals("141€", texto(g, R.id.btn_grilla_carrito));
        assertEquals("2", texto(g, R.id.txt_carrito));

        // Back to tab 0 only after the lockers' calendar has shown; a third forfait then leaves
        // the after-add dialog whose other-forfait button otroForfait taps.
        volverA(g, 0);
        tocarForfait(filas(pagina(g, CompraForfaitFragment.class), R.id.recycler_dias_forfait), 0).findViewById(R.id.btn_no).performClick();
        otroForfait(g);
    }

    /**
     * When getSeguro answers with an empty string, the yes button is hidden and no still adds the
     * plain one-day forfait to the chosen card.
     */
    @Test
    public void sinPrecioDelSeguroElForfaitSeAnadeSinSeguro() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        GrillaActivity g = tienda(main);
        elegirTarjeta(g);
        servidor.setResultado("getSeguro", "");
        Dialog seguro = tocarForfait(filas(pagina(g, CompraForfaitFragment.class), R.id.recycler_dias_forfait), 0);
        assertEquals(View.GONE, seguro.findViewById(R.id.btn_si).getVisibility());
        seguro.findViewById(R.id.btn_no).performClick();
        assertEquals("Forfait 1 día", tarjeta("Mi forfait").productos.get(0).nombre);
    }

    /**
     * Rentals need a login: the first tap only starts the login screen and the cart gets no card.
     * After logging in and choosing a card, a rental goes to the services card and its dialog
     * offers to pay. Two taps on the same combo leave one product with quantity 2 on the chosen
     * card. The dialog's lockers button then moves the pager to tab 4.
     */
    @Test
    public void combosVanALaTarjetaElegidaSumandoseYElAlquilerPideEntrarYVaAServicios() {
        MainActivity main = arrancar();
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(2).select();
        RecyclerView alquiler = filas(pagina(g, AlquilerFragment.class), R.id.recycler_view);
        alquiler.getChildAt(0).findViewById(R.id.card_alquiler).performClick();
        assertEquals(LoginActivity.class.getName(), siguienteActividad().getComponent().getClassName());
        // Nothing was added, since the cart still has no card at all.
        assertTrue(MainApplication.carrito.tarjetas.isEmpty());

        entrar(ANA, CLAVE);
        elegirTarjeta(g);
        alquiler = filas(pagina(g, AlquilerFragment.class), R.id.recycler_view);
        alquiler.getChildAt(0).findViewById(R.id.card_alquiler).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_pago).isShown());
        // The services card is looked up by the alias the app's servicios string gives it.
        assertEquals("Equipo completo de esquí 1 día", tarjeta(app.getString(R.string.servicios)).productos.get(0).nombre);

        GrillaActivity.tabLayout.getTabAt(1).select();
        RecyclerView combos = filas(pagina(g, CombosFragment.class), R.id.recycler_view);
        combos.getChildAt(0).findViewById(R.id.card_combo).performClick();
        combos.getChildAt(0).findViewById(R.id.card_combo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_taquillas).performClick();
        assertEquals(4, GrillaActivity.viewPager.getCurrentItem());
        List<Producto> productos = tarjeta("Mi forfait").productos;
        // The second combo tap adds to the first product's quantity instead of making a new entry.
        assertEquals(1, productos.size());
        assertEquals("Forfait + alquiler esquís 1 día", productos.get(0).nombre);
        assertEquals(2, productos.get(0).cantidad.intValue());
        // 161€ covers the whole cart: the rental on the services card plus the combo counted
        // twice.
        assertEquals("161€", texto(g, R.id.btn_grilla_carrito));

        // The rental's after-add dialog also offers another forfait, which otroForfait picks.
        volverA(g, 2);
        filas(pagina(g, AlquilerFragment.class), R.id.recycler_view).getChildAt(0).findViewById(R.id.card_alquiler).performClick();
        otroForfait(g);
    }

    /**
     * Private lessons: day 20 is disabled and day 3 enabled in the calendar answer used here. Day
     * 3 and the first time slot show 45€. Adding then checks the phone, the level and the category
     * in that order, and each missing one gives its own toast. Spinner position 1 counts two
     * people and raises the total to 55€.
     */
    @Test
    public void escuelaParticularesCompruebaTelefonoNivelYCategoriaYPrecioPorPersonas() {
        EscuelaFragment e = escuela();
        View v = e.getView();
        MaterialCalendarView calendario = v.findViewById(R.id.calendar_particulares);
        assertFalse(dia(calendario, 20).isEnabled());
        assertTrue(dia(calendario, 3).isEnabled());
        dia(calendario, 3).performClick();
        RecyclerView franjas = filas(e, R.id.recycler_franja_horaria_particulares);
        assertEquals("10:00-11:00", texto(franjas.getChildAt(0), R.id.txt_nombre));
        franjas.getChildAt(0).findViewById(R.id.card_franja_horaria).performClick();
        // Both lists are caught right after the slot tap; further down, level row 1 gives Medio
        // and category row 0 gives Niño.
        RecyclerView niveles = filas(e, R.id.recycler_nivel_particulares), categorias = filas(e, R.id.recycler_categorias_particulares);
        esperar(() -> texto(v, R.id.txt_total_particular_final).equals("45€"));
        // The date label uses the same unpadded d/M/yyyy form that fecha builds.
        assertEquals(fecha(3, 0), texto(v, R.id.txt_fecha_particular));

        ((EditText) v.findViewById(R.id.et_telefono_particulares)).setText("");
        v.findViewById(R.id.btn_add_particulares).performClick();
        assertEquals(app.getString(R.string.rellenar_campos), ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.et_telefono_particulares)).setText("611000000");
        v.findViewById(R.id.btn_add_particulares).performClick();
        assertEquals(app.getString(R.string.seleccionar_nivel), ShadowToast.getTextOfLatestToast());
        // Snapshot of the live threads before the level and category taps, handed to esperarHilos
        // below.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        niveles.getChildAt(1).findViewById(R.id.card_franja_horaria).performClick();
        v.findViewById(R.id.btn_add_particulares).performClick();
        assertEquals(app.getString(R.string.seleccionar_categoria), ShadowToast.getTextOfLatestToast());
        categorias.getChildAt(0).findViewById(R.id.card_franja_horaria).performClick();
        // The prices asked for at each tap have come before the people change asks for its own.
        esperarHilos(antes);
        ((Spinner) v.findViewById(R.id.spinner_personas_particulares)).setSelection(1);
        esperar(() -> texto(v, R.id.txt_total_particular_final).equals("55€"));
        v.findViewById(R.id.btn_add_particulares).performClick();

        // The services card is flagged as such. The lesson's product keeps date, level, category,
        // people and phone, and its name ends with them joined in this order.
        assertTrue(tarjeta(app.getString(R.string.servicios)).servicios);
        Producto p = tarjeta(app.getString(R.string.servicios)).productos.get(0);
        assertEquals(new BigDecimal(55), p.precio);
        assertEquals(fecha(3, 0), p.fechaUso);
        assertEquals("Medio", p.nivel);
        assertEquals("Niño", p.categoria);
        assertEquals(2, p.personas.intValue());
        assertEquals("611000000", p.telefono);
        assertTrue(p.nombre.endsWith(fecha(3, 0) + " (10:00-11:00) Personas 2 Nivel Medio Categoría Niño"));

        ((EditText) v.findViewById(R.id.et_telefono_particulares)).setText("622000000");
        // Adding the same lesson again with another phone raises the existing product's quantity
        // to 2 instead of making a second one. The first phone and name are kept; p is the object
        // read before, so its fields show the merge.
        v.findViewById(R.id.btn_add_particulares).performClick();
        assertEquals(1, tarjeta(app.getString(R.string.servicios)).productos.size());
        assertEquals(2, p.cantidad.intValue());
        assertEquals("611000000", p.telefono);
        assertTrue(p.nombre.endsWith(fecha(3, 0) + " (10:00-11:00) Personas 2 Nivel Medio Categoría Niño"));
    }

    /** Failed school requests: the phone stays empty, the calendar still shows and a day's lesson gives the error. */
    @Test
    public void escuelaConPeticionesFallidasAvisaDelError() {
        // Empty answers for the school's contact data, calendar and products; every step runs
        // inside sinFallosEnHilos.
        servidor.setResultado("getDatosEscuela", "");
        servidor.setResultado("getCalendarioEscuela", "");
        servidor.setResultado("getProductosEscuela", "");
        sinFallosEnHilos(() -> {
            MainActivity main = arrancar();
            entrar(ANA, CLAVE);
            GrillaActivity g = tienda(main);
            GrillaActivity.tabLayout.getTabAt(3).select();
            View v = pagina(g, EscuelaFragment.class).getView();
            MaterialCalendarView calendario = v.findViewById(R.id.calendar_particulares);
            // Eight decorators means the four first calendar loads have each added two. Setting
            // the class spinner to position 1, group lessons, adds one more load, hence ten.
            esperar(() -> decoradores(calendario) >= 8 && calendario.getVisibility() == View.VISIBLE);
            ((Spinner) v.findViewById(R.id.spinner_clase)).setSelection(1);
            esperar(() -> decoradores(calendario) >= 10 && calendario.getVisibility() == View.VISIBLE);
            dia(calendario, 4).performClick();
            esperar(() -> app.getString(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
            // With products failing, no add button shows, and the phone field stays empty because
            // the contact data never came.
            assertEquals(View.GONE, v.findViewById(R.id.btn_add_colectivas).getVisibility());
            assertEquals("", texto(v, R.id.et_telefono_colectivas));
        });
    }

    /** Failed steps of the three flows: each gives the error, hides adding where it shows and leaves the cart empty. */
    @Test
    public void escuelaConPasosFallidosAvisaDelErrorSinAnadir() {
        // Each step sets one more request to fail and resets the toasts, so an earlier error toast
        // cannot satisfy the next wait. It then goes back as far as needed and repeats the tap
        // that makes that request.
        sinFallosEnHilos(() -> {
            EscuelaFragment e = escuela();
            View v = e.getView();
            MaterialCalendarView calendario = v.findViewById(R.id.calendar_particulares);
            String error = app.getString(R.string.error_generico);
            // Threads alive before any step; every esperarHilos below is given this same set.
            Set<Thread> antes = Thread.getAllStackTraces().keySet();
            servidor.setResultado("getEscuelaNiveles", "");
            dia(calendario, 3).performClick();
            RecyclerView franjas = filas(e, R.id.recycler_franja_horaria_particulares);
            esperarHilos(antes);
            franjas.getChildAt(0).findViewById(R.id.card_franja_horaria).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);
            // A failed level request leaves the level list with no adapter.
            assertNull(((RecyclerView) v.findViewById(R.id.recycler_nivel_particulares)).getAdapter());

            servidor.setResultado("getEscuelaPersonas", "");
            ShadowToast.reset();
            // Back from the final step to the time slots, so tapping the slot again makes the
            // people request, which now fails.
            v.findViewById(R.id.btn_back_particulares_final).performClick();
            franjas.getChildAt(0).findViewById(R.id.card_franja_horaria).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);
            // When the people request fails, the add button stays hidden.
            assertEquals(View.GONE, v.findViewById(R.id.btn_add_particulares).getVisibility());

            servidor.setResultado("getEscuelaFranjasHorarias", "");
            ShadowToast.reset();
            // Two backs reach the calendar, and day 3 is tapped again with the time-slot request
            // failing.
            v.findViewById(R.id.btn_back_particulares_final).performClick();
            v.findViewById(R.id.btn_back_particulares).performClick();
            dia(calendario, 3).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);

            servidor.setResultado("getEscuelaDuraciones", "");
            ShadowToast.reset();
            // One back from the slots, then day 3 again with the durations request failing.
            v.findViewById(R.id.btn_back_particulares).performClick();
            dia(calendario, 3).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);

            ShadowToast.reset();
            v.findViewById(R.id.btn_back_particulares).performClick();
            // Decorator count before the class change, so the wait below can tell when the
            // group-lesson calendar has loaded.
            int cargas = decoradores(calendario);
            ((Spinner) v.findViewById(R.id.spinner_clase)).setSelection(1);
            esperar(() -> decoradores(calendario) > cargas);
            dia(calendario, 4).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);
            // A failed group-lesson day hides its add button.
            assertEquals(View.GONE, v.findViewById(R.id.btn_add_colectivas).getVisibility());

            ShadowToast.reset();
            v.findViewById(R.id.btn_back_colectivas_final).performClick();
            // The same count, taken before switching the class spinner to position 2, courses.
            int cargasCursillo = decoradores(calendario);
            ((Spinner) v.findViewById(R.id.spinner_clase)).setSelection(2);
            esperar(() -> decoradores(calendario) > cargasCursillo);
            dia(calendario, 5).performClick();
            esperar(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            esperarHilos(antes);
            // A failed course day still shows its date but no course list.
            assertEquals(fecha(5, 0), texto(v, R.id.txt_fecha_cursillo));
            assertNull(((RecyclerView) v.findViewById(R.id.recycler_cursillo)).getAdapter());
            // None of the failed steps put anything in the cart.
            assertEquals(0, MainApplication.carrito.getTotalCantidad());
        });
    }

    /**
     * Group lessons charge per person: the people spinner has six entries, and position 2 gives
     * quantity 3 at 3 × 30€ = 90€. Courses are priced by row: row 0's spinner at position 2 gives
     * 180€ and a name ending in Personas 2. The cart button then shows 270€, which is 90€ plus
     * 180€.
     */
    @Test
    public void escuelaColectivasPorPersonasYCursilloPorFila() {
        EscuelaFragment e = escuela();
        View v = e.getView();
        MaterialCalendarView calendario = v.findViewById(R.id.calendar_particulares);
        int cargas = decoradores(calendario);
        ((Spinner) v.findViewById(R.id.spinner_clase)).setSelection(1);
        esperar(() -> decoradores(calendario) > cargas);
        dia(calendario, 4).performClick();
        Spinner personas = v.findViewById(R.id.spinner_personas_colectivas);
        esperar(() -> personas.getCount() == 6 && texto(v, R.id.txt_total_colectivas_final).equals("30€"));
        personas.setSelection(2);
        esperar(() -> texto(v, R.id.txt_total_colectivas_final).equals("90€"));
        v.findViewById(R.id.btn_add_colectivas).performClick();
        Producto colectiva = tarjeta(app.getString(R.string.servicios)).productos.get(0);
        assertEquals(3, colectiva.cantidad.intValue());
        assertEquals(fecha(4, 0), colectiva.fechaUso);

        // Back from the group lesson's final step before switching to courses; the count taken
        // next marks when the course calendar has loaded.
        v.findViewById(R.id.btn_back_colectivas_final).performClick();
        int cargasCursillo = decoradores(calendario);
        ((Spinner) v.findViewById(R.id.spinner_clase)).setSelection(2);
        esperar(() -> decoradores(calendario) > cargasCursillo);
        dia(calendario, 5).performClick();
        RecyclerView cursillos = filas(e, R.id.recycler_cursillo);
        assertEquals(fecha(5, 0), texto(v, R.id.txt_fecha_cursillo));
        ((Spinner) cursillos.getChildAt(0).findViewById(R.id.spinner_personas)).setSelection(2);
        esperar(() -> texto(v, R.id.txt_total_cursillo_final).equals("180€"));
        v.findViewById(R.id.btn_add_cursillo).performClick();
        Producto cursillo = tarjeta(app.getString(R.string.servicios)).productos.get(1);
        assertEquals("Cursillo 3 días (Esquí)" + app.getString(R.string.dia) + fecha(5, 0) + " Personas 2", cursillo.nombre);
        assertEquals(new BigDecimal(180), cursillo.precio);
        // e.getActivity() is the shop hosting the school page, where the cart button lives.
        assertEquals("270€", texto(e.getActivity(), R.id.btn_grilla_carrito));
    }

    /**
     * Lockers are priced per chosen day at 5€, and day 13 is full so it only toasts. Adding while
     * logged out starts the login screen. After logging in, each chosen day becomes its own
     * product and the cart reaches 2; a further add is refused with cantidad_excedida. A day of
     * the next month adds a third product.
     */
    @Test
    public void taquillasPorDiaConDiaLlenoLimiteYOtroMes() {
        MainActivity main = arrancar();
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(4).select();
        View v = pagina(g, TaquillaCalendarioFragment.class).getView();
        MaterialCalendarView calendario = v.findViewById(R.id.cvw_taquillas);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        dia(calendario, 3).performClick();
        esperar(() -> texto(v, R.id.txt_dias_taquillas).equals("Taquilla 1 días 5€"));
        dia(calendario, 10).performClick();
        esperar(() -> texto(v, R.id.txt_dias_taquillas).equals("Taquilla 2 días 10€"));
        dia(calendario, 13).performClick();
        esperar(() -> app.getString(R.string.disponibles).equals(ShadowToast.getTextOfLatestToast()));
        v.findViewById(R.id.btn_add).performClick();
        assertEquals(LoginActivity.class.getName(), siguienteActividad().getComponent().getClassName());

        entrar(ANA, CLAVE);
        v.findViewById(R.id.btn_add).performClick();
        // The add works through a request, so the cart count is awaited rather than read at once.
        esperar(() -> MainApplication.carrito.getTotalCantidad() == 2);
        // The same list object is checked again at the end, after it has grown to three.
        List<Producto> productos = tarjeta(app.getString(R.string.servicios)).productos;
        assertEquals(fecha(3, 0), productos.get(0).fechaUso);
        assertEquals("Taquilla día " + fecha(10, 0), productos.get(1).nombre);
        assertEquals(app.getString(R.string.carrito_add), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        v.findViewById(R.id.btn_add).performClick();
        // The toasts were reset first, so only the refusal of this third add can satisfy the wait.
        esperar(() -> app.getString(R.string.cantidad_excedida).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, MainApplication.carrito.getTotalCantidad());

        // goToNext moves the calendar a month on. dia with meses 1 looks for next month's day 3
        // and stays null until that month's cells are shown.
        calendario.goToNext();
        esperar(() -> calendario.getVisibility() == View.VISIBLE && dia(calendario, 3, 1) != null);
        dia(calendario, 3, 1).performClick();
        // The selection now counts three days, yet the cart only grows from 2 to 3 products.
        esperar(() -> texto(v, R.id.txt_dias_taquillas).startsWith("Taquilla 3"));
        v.findViewById(R.id.btn_add).performClick();
        esperar(() -> MainApplication.carrito.getTotalCantidad() == 3);
        assertEquals(fecha(3, 1), productos.get(2).fechaUso);
    }

    /**
     * An empty calendar answer, and then one with no entry for the tapped day, both end in the
     * no-places toast. In the second case the days text is hidden.
     */
    @Test
    public void taquillasSinRespuestaOSinElDiaTocadoAvisanDeQueNoHayPlazas() {
        MainActivity main = arrancar();
        servidor.setResultado("getCalendarioTaquilla", "");
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(4).select();
        View v = pagina(g, TaquillaCalendarioFragment.class).getView();
        MaterialCalendarView calendario = v.findViewById(R.id.cvw_taquillas);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        dia(calendario, 3).performClick();
        esperar(() -> app.getString(R.string.disponibles).equals(ShadowToast.getTextOfLatestToast()));

        // Reset so the first toast cannot satisfy the second wait.
        ShadowToast.reset();
        servidor.setResultado("getCalendarioTaquilla", "{\"cuposFechas\":[]}");
        dia(calendario, 10).performClick();
        esperar(() -> app.getString(R.string.disponibles).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, v.findViewById(R.id.txt_dias_taquillas).getVisibility());
    }

    /**
     * A locker product priced at 4.5: one day shows 4.5€. Two adds tapped back to back each give a
     * toast, both land, and the cart button shows 2 × 4.5 = 9€ without decimals.
     */
    @Test
    public void taquillasConCentimosYDosPulsacionesDeAnadirSeguidas() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        servidor.setResultado("getProductosTaquillaCalendario",
                "{\"productos\":[{\"id\":890,\"nombre\":\"Taquilla día\",\"precio\":4.5,\"cantidadMax\":0,\"productoTipoId\":10,\"datado\":true}]}");
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(4).select();
        View v = pagina(g, TaquillaCalendarioFragment.class).getView();
        MaterialCalendarView calendario = v.findViewById(R.id.cvw_taquillas);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        dia(calendario, 3).performClick();
        esperar(() -> v.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE);
        assertEquals("Taquilla 1 días 4.5€", texto(v, R.id.txt_dias_taquillas));

        ShadowToast.reset();
        v.findViewById(R.id.btn_add).performClick();
        v.findViewById(R.id.btn_add).performClick();
        // Waits for both toasts, so the second add's request has ended before the totals are read.
        esperar(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, MainApplication.carrito.getTotalCantidad());
        assertEquals("9€", texto(g, R.id.btn_grilla_carrito));
    }

    /**
     * Switching tabs while requests run must not break the app. The first round leaves the
     * lockers' page before its calendar answers; the second leaves it right after a day tap. Each
     * time isAdded() is false once tab 2 is selected, and esperarHilos then lets the pending
     * requests end inside sinFallosEnHilos.
     */
    @Test
    public void dejarLasTaquillasMientrasPidenNoCierraLaApp() {
        MainActivity main = arrancar();
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        sinFallosEnHilos(() -> {
            GrillaActivity g = tienda(main);
            esperarHilos(antes);
            GrillaActivity.tabLayout.getTabAt(2).select();
            esperarHilos(antes);
            // The lockers' page is made beside the school's and left before its calendar answers.
            GrillaActivity.tabLayout.getTabAt(3).select();
            // Taken at once with taquillas rather than pagina, because pagina waits for a view and
            // the page must be left before its answer.
            TaquillaCalendarioFragment taquillas = taquillas(g);
            GrillaActivity.tabLayout.getTabAt(2).select();
            assertFalse(taquillas.isAdded());
            esperarHilos(antes);

            GrillaActivity.tabLayout.getTabAt(3).select();
            esperarHilos(antes);
            taquillas = taquillas(g);
            dia(taquillas.getView().findViewById(R.id.cvw_taquillas), 3).performClick();
            GrillaActivity.tabLayout.getTabAt(2).select();
            assertFalse(taquillas.isAdded());
            esperarHilos(antes);
        });
    }

    /**
     * The saved contact data fills the plate and phone in the pay dialog, and day 6 is full so it
     * only toasts. The dialog refuses an empty plate and stays open. The product keeps the plate
     * typed last with the saved phone, and the cart shows 7€.
     */
    @Test
    public void parkingConMatriculaYTelefonoGuardadosYDiaLlenoRegistrado() throws Exception {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(5).select();
        ParkingFragment parking = pagina(g, ParkingFragment.class);
        View v = parking.getView();
        MaterialCalendarView calendario = v.findViewById(R.id.cvw_parking);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        dia(calendario, 6).performClick();
        esperar(() -> app.getString(R.string.disponibles).equals(ShadowToast.getTextOfLatestToast()));
        dia(calendario, 3).performClick();
        esperar(() -> texto(v, R.id.txt_dias_parking).equals("Parking 1 días 7€"));
        // respuestaDatosParking is a private field of ParkingFragment read by reflection; it is
        // awaited so the pay dialog opens with the saved data.
        esperar(() -> ReflectionHelpers.getField(parking, "respuestaDatosParking") != null);

        v.findViewById(R.id.btn_add).performClick();
        Dialog pago = ShadowDialog.getLatestDialog();
        EditText matricula = pago.findViewById(R.id.et_matricula);
        assertEquals("1234ABC", matricula.getText().toString());
        assertEquals("600111222", ((EditText) pago.findViewById(R.id.et_telefono)).getText().toString());
        // The day's products load into the private list productosParking; waiting for its one
        // entry keeps the confirm from running before that load.
        Field cargados = ParkingFragment.class.getDeclaredField("productosParking");
        cargados.setAccessible(true);
        esperar(() -> {
            try {
                return ((List<?>) cargados.get(parking)).size() == 1;
            } catch (IllegalAccessException x) {
                // The checked exception is rethrown as an AssertionError because the lambda cannot
                // throw it.
                throw new AssertionError(x);
            }
        });
        matricula.setText("");
        pago.findViewById(R.id.btn_add_alert).performClick();
        assertEquals(app.getString(R.string.rellenar_campos), ShadowToast.getTextOfLatestToast());
        assertTrue(pago.isShowing());
        matricula.setText("9876XYZ");
        pago.findViewById(R.id.btn_add_alert).performClick();
        assertFalse(pago.isShowing());

        Producto p = tarjeta(app.getString(R.string.servicios)).productos.get(0);
        assertEquals("Parking día " + fecha(3, 0), p.nombre);
        assertEquals(fecha(3, 0), p.fechaUso);
        assertEquals("9876XYZ", p.matricula);
        assertEquals("600111222", p.telefono);
        assertEquals("7€", texto(g, R.id.btn_grilla_carrito));
    }

    /** A price with cents, days whose requests fail, and an add tapped before the days' products arrive. */
    @Test
    public void parkingConCentimosFallosYAnadirAntesDeCargar() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(5).select();
        View v = pagina(g, ParkingFragment.class).getView();
        MaterialCalendarView calendario = v.findViewById(R.id.cvw_parking);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        // The product's name is built with fecha so it names the day tapped.
        String plaza = "{\"productos\":[{\"id\":880,\"nombre\":\"Parking día " + fecha(3, 0) + "\",\"precio\":7.5,\"cantidadMax\":1,\"productoTipoId\":34,\"datado\":true}]}";
        servidor.setResultado("getProductosParking", plaza);
        dia(calendario, 3).performClick();
        // The 7.5 price is checked through Funciones.formatoMoneda, so the expected text follows
        // the app's own money format.
        esperar(() -> texto(v, R.id.txt_dias_parking).equals("Parking 1 días " + Funciones.formatoMoneda(new BigDecimal("7.5"))));
        dia(calendario, 4).performClick();
        // Two days at 7.5 make 15€, shown without decimals. Tapping day 4 a second time removes it
        // again.
        esperar(() -> texto(v, R.id.txt_dias_parking).equals("Parking 2 días 15€"));
        dia(calendario, 4).performClick();
        esperar(() -> texto(v, R.id.txt_dias_parking).startsWith("Parking 1 días"));

        // A failing products request (day 10) and then a failing calendar request (day 11) each
        // give the error toast. Neither day joins the selection, which stays at one day, and the
        // final add opens the pay dialog for it.
        sinFallosEnHilos(() -> {
            servidor.setResultado("getProductosParking", "");
            dia(calendario, 10).performClick();
            esperar(() -> app.getString(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            servidor.setResultado("getCalendarioParking", "");
            dia(calendario, 11).performClick();
            esperar(() -> app.getString(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Parking 1 días " + Funciones.formatoMoneda(new BigDecimal("7.5")), texto(v, R.id.txt_dias_parking));
            v.findViewById(R.id.btn_add).performClick();
        });
        Dialog pago = ShadowDialog.getLatestDialog();
        ((EditText) pago.findViewById(R.id.et_matricula)).setText("9876XYZ");
        ((EditText) pago.findViewById(R.id.et_telefono)).setText("600111222");
        ShadowToast.reset();
        pago.findViewById(R.id.btn_add_alert).performClick();
        // Confirming gives the error and keeps the dialog, since the last products answer was
        // empty, and nothing is added.
        assertEquals(app.getString(R.string.error_generico), ShadowToast.getTextOfLatestToast());
        assertTrue(pago.isShowing());
        assertEquals(0, MainApplication.carrito.getTotalCantidad());

        servidor.setResultado("getProductosParking", plaza);
        // While this monitor is held, servidor's answers are held back, as in salirSinRespuesta.
        // This confirm therefore runs before the restored products arrive and must give the error.
        synchronized (ReflectionHelpers.getField(servidor, "metodos")) {
            v.findViewById(R.id.btn_add).performClick();
            pago = ShadowDialog.getLatestDialog();
            ((EditText) pago.findViewById(R.id.et_matricula)).setText("9876XYZ");
            ((EditText) pago.findViewById(R.id.et_telefono)).setText("600111222");
            ShadowToast.reset();
            pago.findViewById(R.id.btn_add_alert).performClick();
            assertEquals(app.getString(R.string.error_generico), ShadowToast.getTextOfLatestToast());
            assertEquals(0, MainApplication.carrito.getTotalCantidad());
        }
        Dialog segundo = pago;
        // Once the block ends the answer can arrive. The confirm is tapped on every check until
        // the dialog closes, which happens once the products are in.
        esperar(() -> {
            segundo.findViewById(R.id.btn_add_alert).performClick();
            return !segundo.isShowing();
        });
        // One product is added, and the cart shows the 7.5 price.
        assertEquals(app.getString(R.string.carrito_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tarjeta(app.getString(R.string.servicios)).productos.size());
        assertEquals(Funciones.formatoMoneda(new BigDecimal("7.5")), texto(g, R.id.btn_grilla_carrito));
    }

    /** Leaving the shop while a tab's request runs: once the answer comes, nothing fails (parking, school, forfait). */
    @Test
    public void salirDeLaTiendaConPeticionesEnCurso() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(5).select();
        MaterialCalendarView parking = pagina(g, ParkingFragment.class).getView().findViewById(R.id.cvw_parking);
        // volverA returns to tab 5 only once the lockers' calendar has shown, so that load is not
        // still running when the shop is left.
        volverA(g, 5);
        esperar(() -> parking.getVisibility() == View.VISIBLE);
        salirSinRespuesta(() -> dia(parking, 3).performClick());

        // escuela(main) builds a new shop, so grilla now controls this one.
        EscuelaFragment e = escuela(main);
        GrillaActivity tienda = (GrillaActivity) e.getActivity();
        // The rental page beside the school's is awaited before going back to tab 3.
        filas(pagina(tienda, AlquilerFragment.class), R.id.recycler_view);
        volverA(tienda, 3);
        salirSinRespuesta(() -> dia(e.getView().findViewById(R.id.calendar_particulares), 3).performClick());

        // A third shop: the card button's login returns at once and the picker's first row is
        // chosen. The forfait products request is set to fail before the result is handed back.
        GrillaActivity otra = tienda(main);
        filas(pagina(otra, CompraForfaitFragment.class), R.id.recycler_dias_forfait);
        otra.findViewById(R.id.btn_grilla_tarjeta).performClick();
        Intent pedido = siguienteActividad();
        devolver(otra, pedido, abrir(pedido));
        Intent eleccion = siguienteActividad();
        Activity selector = abrir(eleccion);
        ListView lista = selector.findViewById(R.id.lst_skipass);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        lista.performItemClick(null, 0, 0);
        servidor.setResultado("getProductosForfait", "");
        // The card picked makes the shop build its pages again, and the forfait page asks for its days.
        salirSinRespuesta(() -> {
            devolver(otra, eleccion, selector);
            pagina(otra, CompraForfaitFragment.class);
        });
    }

    /**
     * A benefits code opens the shop on its promotions list with one 36€ product. Adding without a
     * card does nothing. Choosing a card clears the list's adapter and the list loads again; the
     * add then puts the product on the card with the code. An unknown code toasts the invalid-code
     * message and leaves the list with no adapter.
     */
    @Test
    public void unCodigoDeBeneficiosMuestraSusProductosYLosPoneEnLaTarjetaConElCodigo() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        main.findViewById(R.id.btn_beneficios).performClick();
        Activity beneficios = abrir(siguienteActividad());
        esperar(() -> beneficios.findViewById(R.id.btn_comprobar) != null);
        ((EditText) beneficios.findViewById(R.id.txt_codigocanjeo)).setText("NIEVE10");
        beneficios.findViewById(R.id.btn_comprobar).performClick();
        // The benefits screen starts the shop with the code, and tienda(Intent) builds it from
        // that started intent.
        GrillaActivity g = tienda(siguienteActividad());
        RecyclerView promociones = g.findViewById(R.id.grilla_lista);
        esperar(() -> promociones.getChildCount() == 1);
        assertEquals("Forfait día promoción", texto(promociones.getChildAt(0), R.id.txt_titulo));
        assertEquals("36€", texto(promociones.getChildAt(0), R.id.txt_precio));

        promociones.getChildAt(0).findViewById(R.id.btn_add).performClick();
        assertEquals(0, MainApplication.carrito.getTotalCantidad());
        elegirTarjeta(g);
        assertNull(promociones.getAdapter());
        esperar(() -> promociones.getChildCount() == 1);
        promociones.getChildAt(0).findViewById(R.id.btn_add).performClick();
        Producto p = tarjeta("Mi forfait").productos.get(0);
        assertEquals("NIEVE10", p.promoCodigo);
        assertEquals(3, p.tipo.intValue());
        assertEquals("36€", texto(g, R.id.btn_grilla_carrito));

        // This second shop is opened with abrir, so grilla still controls the first one.
        GrillaActivity otro = abrir(new Intent(app, GrillaActivity.class).putExtra("codigo", "NOEXISTE"));
        esperar(() -> "Código promocional no válido".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((RecyclerView) otro.findViewById(R.id.grilla_lista)).getAdapter());
    }

    /** Backing out of the category picker keeps the category chosen before. */
    @Test
    public void volverAtrasDelSelectorDeCategoriasNoCambiaLaCategoria() {
        // The first pass moves off the default ADULTO, so the back press in the second pass is
        // checked against a category that was actually chosen.
        GrillaActivity g = tienda(arrancar());
        for (boolean elegir : new boolean[]{true, false}) {
            g.findViewById(R.id.btn_grilla_categoria_cliente).performClick();
            Intent pedido = siguienteActividad();
            CategoriasClienteActivity categorias = abrir(pedido);
            RecyclerView lista = categorias.findViewById(R.id.recycler_categorias);
            esperar(() -> lista.getChildCount() == 3);
            if (elegir) {
                lista.getChildAt(1).performClick();
            } else {
                // devolver then hands over whatever result the picker left after the back press.
                categorias.onBackPressed();
            }
            devolver(g, pedido, categorias);
            assertEquals("INFANTIL", texto(g, R.id.btn_grilla_categoria_cliente));
        }
    }

    /** Promotions or categories that get no answer give the generic error, and the picker's back still works. */
    @Test
    public void promocionesYCategoriasSinRespuestaAvisanDelError() {
        arrancar();
        servidor.setResultado("getProductosPromociones", "");
        // Opened straight with the code intent; the promotions request fails and the list keeps no
        // adapter.
        GrillaActivity g = abrir(new Intent(app, GrillaActivity.class).putExtra("codigo", "NIEVE10"));
        esperar(() -> app.getString(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((RecyclerView) g.findViewById(R.id.grilla_lista)).getAdapter());

        ShadowToast.reset();
        servidor.setResultado("clientesCategorias", "");
        // The categories request fails inside the picker, which still closes on back.
        sinFallosEnHilos(() -> {
            g.findViewById(R.id.btn_grilla_categoria_cliente).performClick();
            CategoriasClienteActivity categorias = abrir(siguienteActividad());
            esperar(() -> app.getString(R.string.error_generico).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(((RecyclerView) categorias.findViewById(R.id.recycler_categorias)).getAdapter());
            categorias.onBackPressed();
        });
    }

    /**
     * With no forfait product in getSkipass, the loading view goes away with the error and the
     * pager adapter stays null. That is why abrir is used here: tienda waits for that adapter.
     */
    @Test
    public void sinProductoDeForfaitLaTiendaAvisaDelError() {
        servidor.setResultado("getSkipass", "{\"productos\":[]}");
        arrancar().findViewById(R.id.btn_tienda).performClick();
        GrillaActivity g = abrir(siguienteActividad());
        esperar(() -> g.findViewById(R.id.grilla_cargando).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.error_generico), ShadowToast.getTextOfLatestToast());
        assertNull(g.adapter);
    }

    /**
     * Taps the home screen's shop button and builds the shop from the intent it started.
     */
    private GrillaActivity tienda(MainActivity main) {
        main.findViewById(R.id.btn_tienda).performClick();
        return tienda(siguienteActividad());
    }

    /**
     * setup() takes the activity through create, start and resume; the adapter check then waits
     * for the pager. Replaces grilla, so later devolver calls go to this shop.
     */
    private GrillaActivity tienda(Intent intent) {
        grilla = Robolectric.buildActivity(GrillaActivity.class, intent).setup();
        esperar(() -> grilla.get().adapter != null);
        return grilla.get();
    }

    /**
     * Common start for the school tests: app started, logged in, shop opened on the school tab
     * with its first loads done.
     */
    private EscuelaFragment escuela() {
        MainActivity main = arrancar();
        entrar(ANA, CLAVE);
        return escuela(main);
    }

    /**
     * Tab 3 holds the school page. Returns only once its calendar loads and the contact phone have
     * arrived.
     */
    private EscuelaFragment escuela(MainActivity main) {
        GrillaActivity g = tienda(main);
        GrillaActivity.tabLayout.getTabAt(3).select();
        EscuelaFragment e = pagina(g, EscuelaFragment.class);
        MaterialCalendarView calendario = e.getView().findViewById(R.id.calendar_particulares);
        // Once the types arrive the calendar loads four times (this month, each spinner as it is set and as it is laid
        // out); the contact's phone comes apart
        esperar(() -> decoradores(calendario) >= 8 && !texto(e.getView(), R.id.et_telefono_cursillo).isEmpty());
        return e;
    }


    /** A step, then the shop is left, while the stand-in holds back its answers. */
    private void salirSinRespuesta(Runnable paso) {
        // The lock is held through both the step and pause, stop and destroy, so the shop is gone
        // before any answer to the step's request is produced. Those answers come after the block,
        // inside sinFallosEnHilos.
        sinFallosEnHilos(() -> {
            synchronized (ReflectionHelpers.getField(servidor, "metodos")) {
                paso.run();
                grilla.pause().stop().destroy();
            }
        });
    }

    /** How many day decorators a calendar holds: each calendar answer adds two. */
    private static int decoradores(MaterialCalendarView calendario) {
        // dayViewDecorators is a private list of MaterialCalendarView read by reflection. Tests
        // compare its size with a count taken before a change, or with 8 after the four first
        // loads.
        return ((List<?>) ReflectionHelpers.getField(calendario, "dayViewDecorators")).size();
    }

    /** The card button as a logged-in contact: the login screen returns at once, then the card picker. */
    private void elegirTarjeta(GrillaActivity g) {
        g.findViewById(R.id.btn_grilla_tarjeta).performClick();
        tarjetaTrasEntrar(g);
    }

    /**
     * Shared by elegirTarjeta and the forfait card prompt: hands back the login screen already
     * started, then picks the first card.
     */
    private void tarjetaTrasEntrar(GrillaActivity g) {
        Intent pedido = siguienteActividad();
        devolver(g, pedido, abrir(pedido));
        elegirPrimeraTarjeta(g);
    }

    /**
     * Opens the card picker the shop started and waits for its list. Then picks row 0 with
     * performItemClick (no view, position 0, id 0) and hands the result back.
     */
    private void elegirPrimeraTarjeta(GrillaActivity g) {
        Intent pedido = siguienteActividad();
        Activity selector = abrir(pedido);
        ListView lista = selector.findViewById(R.id.lst_skipass);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        lista.performItemClick(null, 0, 0);
        devolver(g, pedido, selector);
    }

    /** Goes back to a tab once the lockers' calendar, loading since the pager made its page, has shown. */
    private void volverA(GrillaActivity g, int pestana) {
        View calendario = pagina(g, TaquillaCalendarioFragment.class).getView().findViewById(R.id.cvw_taquillas);
        esperar(() -> calendario.getVisibility() == View.VISIBLE);
        // Selected only after the wait, so the lockers' page is never left mid-load by this
        // helper.
        GrillaActivity.tabLayout.getTabAt(pestana).select();
    }

    /** "Otro forfait" in the dialog after an addition: the new forfait picked becomes the shop's card. */
    private void otroForfait(GrillaActivity g) {
        // Reads the latest dialog, so it must follow an after-add dialog. The picker's list is
        // awaited before its no-card button is tapped. That button finishes it, and the shop's
        // card button then shows the nuevo_forfait text numbered 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_otro_forfait).performClick();
        Intent pedido = siguienteActividad();
        Activity selector = abrir(pedido);
        ListView lista = selector.findViewById(R.id.lst_skipass);
        esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        selector.findViewById(R.id.btn_no_tengo_skipass).performClick();
        esperar(selector::isFinishing);
        devolver(g, pedido, selector);
        assertEquals(app.getString(R.string.nuevo_forfait) + " 1", texto(g, R.id.btn_grilla_tarjeta));
    }

    /**
     * Keeps the dialog that was latest before the tap and waits until another one becomes latest.
     * The dialog returned is the one this tap opened even if an older one is still on screen; a
     * tap that opens none keeps esperar waiting.
     */
    private Dialog tocarForfait(RecyclerView dias, int fila) {
        Dialog antes = ShadowDialog.getLatestDialog();
        dias.getChildAt(fila).findViewById(R.id.card_dias).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != antes);
        return ShadowDialog.getLatestDialog();
    }

    /** The shop gets the result of a screen it started while it was paused, then resumes, as on a device. */
    private void devolver(GrillaActivity g, Intent pedido, Activity destino) {
        // grilla, not g, is paused and resumed, so g must be the shop that grilla controls.
        grilla.pause();
        shadowOf(g).receiveResult(pedido, shadowOf(destino).getResultCode(), shadowOf(destino).getResultIntent());
        grilla.resume();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T pagina(GrillaActivity g, Class<T> clase) {
        Fragment[] f = new Fragment[1];
        esperar(() -> {
            for (Fragment x : g.getSupportFragmentManager().getFragments()) {
                if (clase.isInstance(x) && x.getView() != null) {
                    f[0] = x;
                }
            }
            return f[0] != null;
        });
        return (T) f[0];
    }

    /** The lockers' page as the pager has just made it, without waiting. */
    private static TaquillaCalendarioFragment taquillas(GrillaActivity g) {
        // findFirst().get() throws if the pager has not made the page.
        return (TaquillaCalendarioFragment) g.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TaquillaCalendarioFragment).findFirst().get();
    }

    /**
     * Waits for an adapter and at least one row, so an empty list keeps it waiting.
     */
    private RecyclerView filas(Fragment f, int id) {
        RecyclerView r = f.getView().findViewById(id);
        esperar(() -> r.getAdapter() != null && r.getChildCount() > 0);
        return r;
    }

    /** The title of the guide shown over the shop, if any. */
    private static String guia(Activity a) {
        // The guide is looked for as the last child of the content view, and its title is the
        // first child of its first child. Returns null when the last child is anything else.
        ViewGroup contenido = a.findViewById(android.R.id.content);
        View ultima = contenido.getChildAt(contenido.getChildCount() - 1);
        return ultima instanceof FancyShowCaseView ? ((TextView) ((ViewGroup) ((ViewGroup) ultima).getChildAt(0)).getChildAt(0)).getText().toString() : null;
    }

    /**
     * First card whose alias matches; fails with the alias named when none does.
     */
    private static TarjetasCarrito tarjeta(String alias) {
        for (TarjetasCarrito t : MainApplication.carrito.tarjetas) {
            if (t.alias.equals(alias)) {
                return t;
            }
        }
        throw new AssertionError("sin tarjeta " + alias);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** "d/M/yyyy" of a day of this month (or of a month after it), as the server is asked for it. */
    private static String fecha(int dia, int meses) {
        // No zero padding: day 3 of month 4 gives "3/4/" followed by the year. withDayOfMonth
        // throws for a day the month lacks; the days used here are at most 20.
        LocalDate d = LocalDate.now().plusMonths(meses).withDayOfMonth(dia);
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    private static View dia(View calendario, int dia) {
        return dia(calendario, dia, 0);
    }

    /** The calendar's cell of a day of this month (or of a month after it). */
    private static View dia(View v, int dia, int meses) {
        // CalendarDay gets the month one lower than getMonthValue, so January is 0.
        LocalDate d = LocalDate.now().plusMonths(meses).withDayOfMonth(dia);
        CalendarDay buscado = CalendarDay.from(d.getYear(), d.getMonthValue() - 1, dia);
        // Depth first: a visible cell whose simple class name is DayView is compared by its
        // getDate through reflection, giving itself or null. Any other view has its children
        // searched in order.
        if (v.getClass().getSimpleName().equals("DayView") && v.getVisibility() == View.VISIBLE) {
            try {
                Method fechaCelda = v.getClass().getMethod("getDate");
                fechaCelda.setAccessible(true);
                return buscado.equals(fechaCelda.invoke(v)) ? v : null;
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes a test failure.
                throw new AssertionError(e);
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View celda = dia(((ViewGroup) v).getChildAt(i), dia, meses);
            if (celda != null) {
                return celda;
            }
        }
        // Null when no cell matches, for instance before that month is shown; the locker test
        // waits on this.
        return null;
    }
}
