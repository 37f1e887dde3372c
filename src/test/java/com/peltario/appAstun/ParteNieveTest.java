/*
 * Checks both feed parsers against the XML the local test server serves, and how the report and
 * runs-and-lifts screens behave when those feeds are edited. Each test fetches a feed through
 * parte() and changes its text with string replacements. It then either calls ParteNieve.parse or
 * ParteNieveAgrupado.parse directly, or installs the edited text with servidor.setParte before
 * opening a screen with abrir. Screen tests call arrancar first so the app reaches its home
 * screen. mal() gives the shape both parsers reject, and noDisponibles checks the first two pages
 * of a pager for the unavailable view.
 */
package com.peltario.appAstun;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.peltario.appAstun.activities.ParteNieveActivity;
import com.peltario.appAstun.activities.ParteNieveAgrupadoActivity;
import com.peltario.appAstun.activities.PistasRemontesActivity;
import com.peltario.appAstun.activities.PistasRemontesAgrupadoActivity;
import com.peltario.appAstun.objects.ParteNieve;
import com.peltario.appAstun.objects.ParteNieveAgrupado;
import com.peltario.appAstun.objects.ParteNieveAgrupadoEstacion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.peltario.appAstun.MontanaTest.dato;
import static com.peltario.appAstun.MontanaTest.pagina;
import static com.peltario.appAstun.MontanaTest.recurso;
import static com.peltario.appAstun.MontanaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The snow feeds' parsing rules and what the report screens do with a feed the parsers reject. */
public class ParteNieveTest extends PruebaApp {

    /**
     * Formats parsed dates only to the minute, so assertions compare day and time while ignoring
     * seconds.
     */
    private static final SimpleDateFormat FECHA = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Test
    public void losDecimalesLlevanComaYUnSeparadorDeMilesRechazaElParte() {
        // Both feeds are fetched once and reused, first for the accepted parses and then as the
        // base of the rejected variants.
        String agrupado = parte("agrupado"), unico = parte("parte");
        ParteNieveAgrupado grupo = ParteNieveAgrupado.parse(agrupado);
        ParteNieveAgrupadoEstacion astun = grupo.estaciones.get(0);
        // 78.5 is the sum of the two stations' figures: 38.5 for the first, checked below, plus
        // 40.0 for the other, checked in the ordering test.
        assertEquals(78.5, grupo.getKilometros(), 0);
        assertEquals(38.5, astun.getKilometros(), 0);
        assertEquals(18.5, astun.pistasZonas.get(1).kmAbiertos, 0);
        assertEquals(-6.0, astun.previsionMeteorilogicas.get(0).temperaturamin, 0);
        assertEquals(50f, astun.colorPistas.get(2).porcentaje, 0);
        ParteNieve parte = ParteNieve.parse(unico);
        assertEquals(38.5, parte.getKilometros(), 0);
        assertEquals(75.0, parte.pistasZonas.get(0).porcentaje, 0);
        assertEquals(2.0, parte.previsionMeteorilogicas.get(0).temperaturamax, 0);

        // The replacement targets the exact attribute text. If the feed stopped containing it,
        // nothing would change, the parse would succeed and rechaza would fail the test.
        rechaza(() -> ParteNieveAgrupado.parse(agrupado.replace("abiertos=\"78,5\"", "abiertos=\"1.078,5\"")));
        rechaza(() -> ParteNieve.parse(unico.replace("abiertos=\"38,5\"", "abiertos=\"1.038,5\"")));
    }

    @Test
    public void lasFechasSeLeenConSuFormatoYUnaPrevisionDeSoloFechaEsAMedianoche() {
        // The served report is dated today at 08:00:00, so today's date has to be computed in
        // order to predict the formatted values.
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Turns the first ordinary report marker (type 1) into a forecast (type 2) whose prevision
        // holds a date with no time.
        ParteNieveAgrupado grupo = ParteNieveAgrupado.parse(parte("agrupado").replaceFirst("<tipo id=\"1\"/>", "<tipo id=\"2\" prevision=\"20/01/2021\"/>"));
        assertEquals(hoy + " 08:00", FECHA.format(grupo.getFechaparte()));
        assertEquals("20/01/2021 00:00", FECHA.format(grupo.getFechaprevision()));
        // The second station's first forecast day is read as today at midnight.
        assertEquals(hoy + " 00:00", FECHA.format(grupo.estaciones.get(1).previsionMeteorilogicas.get(0).fecha));
        // The single-station parser accepts a time with seconds. FECHA drops them, so 09:30:00 is
        // asserted as 09:30.
        ParteNieve parte = ParteNieve.parse(parte("parte").replace("<tipo id=\"1\"/>", "<tipo id=\"2\" prevision=\"20/01/2021 09:30:00\"/>"));
        assertEquals("20/01/2021 09:30", FECHA.format(parte.getFechaprevision()));

        // A report date that does not match the format gives null rather than an exception.
        assertNull(ParteNieve.parse(parte("parte").replace(hoy + " 08:00:00", "hoy")).getFechaparte());
    }

    @Test
    public void lasEstacionesVanEnElOrdenDelParteYUnaDesconocidaConservaSuNombre() {
        String xml = parte("agrupado");
        // This assumes the first station's section comes before the second's and ends where the
        // second begins. Otherwise a substring call below would throw.
        int astun = xml.indexOf("<astun>"), candanchu = xml.indexOf("<candanchu>"), fin = xml.indexOf("</partes>");
        // Rebuilds the feed as the text before the sections, then the second section up to
        // </partes>, then the first section, then the tail, which swaps the two stations.
        String invertido = xml.substring(0, astun) + xml.substring(candanchu, fin) + xml.substring(astun, candanchu) + xml.substring(fin);
        // Replacing "astun>" renames both the opening and the closing tag, so the moved section
        // becomes a station tag the parser does not know.
        ParteNieveAgrupado grupo = ParteNieveAgrupado.parse(invertido.replace("astun>", "formigal>"));
        assertEquals(2, grupo.estaciones.size());
        assertEquals("Candanchú", grupo.estaciones.get(0).getNombreEstacion());
        // An unknown station keeps its tag name, lowercase, as its display name.
        assertEquals("formigal", grupo.estaciones.get(1).getNombreEstacion());
        // 40.0 confirms that the second station's data moved with its name to the front.
        assertEquals(40.0, grupo.estaciones.get(0).getKilometros(), 0);
    }

    @Test
    public void losEstadosYTiposDesconocidosSeMuestranComoOtrosAbiertosOSinIcono() {
        arrancar();
        // Three edits. The lazy regex reaches the first open-state element after the first
        // station's tag, and $1 keeps the skipped text, so only that state becomes id 3. Every
        // icono_id 0 becomes 9. The run named Llana in zone Base gets state 2.
        servidor.setParte("agrupado", parte("agrupado")
                .replaceFirst("(<astun>[\\s\\S]*?)<estado_estacion id=\"1\" nombre=\"Abierta\"/>", "$1<estado_estacion id=\"3\" nombre=\"Abierta parcialmente\"/>")
                .replace(" icono_id=\"0\"", " icono_id=\"9\"").replace("nombre=\"Llana\" zona=\"Base\" estado=\"1\"", "nombre=\"Llana\" zona=\"Base\" estado=\"2\""));
        ParteNieveAgrupadoActivity parte = abrir(new Intent(app, ParteNieveAgrupadoActivity.class));
        View hoy = pagina(parte, R.id.pager_parte_nieve, 0);
        assertEquals("Abierta parcialmente", texto(hoy, R.id.txt_ast_estado));
        // An unknown station state keeps the feed's text but takes the estacion_cerada background.
        assertEquals(R.drawable.estacion_cerada, shadowOf(hoy.findViewById(R.id.txt_ast_estado).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.boton_add, shadowOf(hoy.findViewById(R.id.txt_cand_estado).getBackground()).getCreatedFromResId());

        PistasRemontesAgrupadoActivity pistas = abrir(new Intent(app, PistasRemontesAgrupadoActivity.class));
        View colores = pagina(pistas, R.id.pager_pistas_remones, 0);
        // The unknown station state is coloured with pn_otros.
        assertEquals(app.getColor(R.color.pn_otros), ((TextView) colores.findViewById(R.id.txt_estacion_estado)).getCurrentTextColor());
        ExpandableListView lista = colores.findViewById(R.id.pistas_list);
        // Asking the adapter for the child view directly, with no recycled view, builds the first
        // group's first row without any layout pass.
        View verdes = lista.getExpandableListAdapter().getChildView(0, 0, true, null, lista);
        // The run whose state is now 2 is drawn with pn_abierto, the open drawable.
        assertEquals(R.drawable.pn_abierto, recurso(((android.view.ViewGroup) verdes.findViewById(R.id.vw_lista)).getChildAt(1).findViewById(R.id.txt_espesor)));
        // The third row of the lifts page, on page 1. With its icon id changed to 9, it ends up
        // with no image.
        View cinta = ((android.view.ViewGroup) pagina(pistas, R.id.pager_pistas_remones, 1).findViewById(R.id.lv_remontes)).getChildAt(2);
        assertEquals("Cinta Debutantes", texto(cinta, R.id.txt_nombre));
        assertNull(((ImageView) cinta.findViewById(R.id.img_tipo)).getDrawable());
    }

    @Test
    public void unPartePrevisionTitulaSuPestanaConElPrimerDiaYSinFindeAnunciadoNoLoPide() {
        arrancar();
        String hoy = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // Makes today's report a forecast and sets the weekend flag to 0, so the screen should not
        // ask for a weekend page.
        servidor.setParte("agrupado", parte("agrupado").replaceFirst("<tipo id=\"1\"/>", "<tipo id=\"2\" prevision=\"" + hoy + "\"/>")
                .replace("<parteprevisionfinde>1<", "<parteprevisionfinde>0<"));
        ParteNieveAgrupadoActivity parte = abrir(new Intent(app, ParteNieveAgrupadoActivity.class));
        TabLayout tabs = parte.findViewById(R.id.tab_layout);
        // Tabs are added once the feed has been fetched in the background, so the test waits for
        // both.
        esperar(() -> tabs.getTabCount() == 2);
        assertEquals("Previsión " + hoy, tabs.getTabAt(0).getText());
        assertEquals("6/8", dato(pagina(parte, R.id.pager_parte_nieve, 0), R.id.dato1_1));
        // With no weekend announced, the second page shows the unavailable image instead of data.
        assertEquals(View.VISIBLE, pagina(parte, R.id.pager_parte_nieve, 1).findViewById(R.id.img_no_disponible).getVisibility());
    }

    @Test
    public void unParteAgrupadoSangradoYComentadoEntreSusSeccionesMuestraSoloSusDosEstaciones() {
        arrancar();
        // Newlines, indentation and an XML comment are added only between the top-level sections.
        // They must still parse, unlike mal(), which indents inside a section.
        servidor.setParte("agrupado", parte("agrupado").replace("</resumen><astun>", "</resumen>\n  <!-- Astún -->\n  <astun>")
                .replace("</astun><candanchu>", "</astun>\n  <candanchu>").replace("</candanchu></partes>", "</candanchu>\n</partes>"));
        ParteNieveAgrupadoActivity parte = abrir(new Intent(app, ParteNieveAgrupadoActivity.class));
        View hoy = pagina(parte, R.id.pager_parte_nieve, 0);
        // Two spinner entries show that the comment and the whitespace did not become extra
        // stations.
        assertEquals(2, ((Spinner) hoy.findViewById(R.id.spinner_estaciones)).getCount());
        assertEquals("Abierta", texto(hoy, R.id.txt_ast_estado));
        assertEquals("6/8", dato(hoy, R.id.dato1_1));
    }

    @Test
    public void unParteAgrupadoRechazadoAvisaDelErrorYCierraLaPantalla() {
        arrancar();
        servidor.setParte("agrupado", mal(parte("agrupado")));
        ParteNieveAgrupadoActivity parte = abrir(new Intent(app, ParteNieveAgrupadoActivity.class));
        // The dialog appears only after the background fetch fails, so the test waits for it.
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_generico), ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
        // Confirming the error dialog makes the screen finish.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(parte::isFinishing);
    }

    @Test
    public void unFindeOUnaEstacionQueNoSePuedenLeerDejanSusPaginasNoDisponibles() {
        arrancar();
        // Only the weekend feed is broken. Today's page must still show its data.
        servidor.setParte("agrupado_finde", mal(parte("agrupado_finde")));
        ParteNieveAgrupadoActivity parte = abrir(new Intent(app, ParteNieveAgrupadoActivity.class));
        assertEquals(View.VISIBLE, pagina(parte, R.id.pager_parte_nieve, 0).findViewById(R.id.vw_datos).getVisibility());
        assertEquals(View.VISIBLE, pagina(parte, R.id.pager_parte_nieve, 1).findViewById(R.id.img_no_disponible).getVisibility());

        // The same unavailable pages appear when the runs screen is opened with the esPrevision
        // extra.
        noDisponibles(abrir(new Intent(app, PistasRemontesAgrupadoActivity.class).putExtra("esPrevision", true)), R.id.pager_pistas_remones);
        // They also appear when the runs screen is opened with extra estacion set to 2.
        noDisponibles(abrir(new Intent(app, PistasRemontesAgrupadoActivity.class).putExtra("estacion", 2)), R.id.pager_pistas_remones);
    }

    @Test
    public void unParteUnicoRechazadoDejaSusPaginasNoDisponiblesSinCerrarse() {
        arrancar();
        // For the single-station report, a broken weekend feed still leaves two tabs. Only the
        // weekend page is unavailable.
        servidor.setParte("parte_finde", mal(parte("parte_finde")));
        ParteNieveActivity conFinde = abrir(new Intent(app, ParteNieveActivity.class));
        TabLayout tabs = conFinde.findViewById(R.id.tab_layout);
        esperar(() -> tabs.getTabCount() == 2);
        assertEquals(View.VISIBLE, pagina(conFinde, R.id.pager_parte_nieve, 1).findViewById(R.id.img_no_disponible).getVisibility());

        // With the main feed broken, the screen stays open, shows no tabs and marks both pages
        // unavailable. The runs screen then does the same.
        servidor.setParte("parte", mal(parte("parte")));
        ParteNieveActivity sinParte = abrir(new Intent(app, ParteNieveActivity.class));
        noDisponibles(sinParte, R.id.pager_parte_nieve);
        assertEquals(View.VISIBLE, pagina(sinParte, R.id.pager_parte_nieve, 0).findViewById(R.id.txt_no_disponible).getVisibility());
        assertEquals(0, ((TabLayout) sinParte.findViewById(R.id.tab_layout)).getTabCount());
        noDisponibles(abrir(new Intent(app, PistasRemontesActivity.class)), R.id.pager_pistas_remones);
    }

    /** The XML a feed of the server stand-in serves now. */
    private String parte(String nombre) {
        // Fetches the feed synchronously from the running server with the app's own download call.
        return ParteNieve.getXml(servidor.getUrlBase() + "/feeds/" + nombre + ".xml");
    }

    /** The same feed pretty-printed inside a section, which the parsers reject. */
    private static String mal(String xml) {
        // String.replace changes every occurrence, so each pistas_zonas section gets a newline and
        // indentation before its first zone.
        return xml.replace("<pistas_zonas><zona", "<pistas_zonas>\n  <zona");
    }

    /**
     * fail throws an AssertionError, which is not a RuntimeException. The catch therefore lets it
     * through, and a parse that succeeds still fails the test.
     */
    private static void rechaza(Runnable lectura) {
        try {
            lectura.run();
            fail("el parte no debía leerse");
        } catch (RuntimeException esperado) {
            // rejected, as the screens expect
        }
    }

    /**
     * Only pages 0 and 1 are checked, and both must hide their data view and show the unavailable
     * view.
     */
    private static void noDisponibles(FragmentActivity actividad, int pager) {
        for (int i = 0; i < 2; i++) {
            View pagina = pagina(actividad, pager, i);
            assertEquals(View.GONE, pagina.findViewById(R.id.vw_datos).getVisibility());
            assertEquals(View.VISIBLE, pagina.findViewById(R.id.vw_no_disponible).getVisibility());
        }
    }
}
