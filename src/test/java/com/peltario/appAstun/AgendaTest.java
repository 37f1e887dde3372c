/*
 * Robolectric tests of the agenda list and the event detail, run against the test server of
 * PruebaApp, whose data fixes the expected titles, counts and colours. Each test first reaches the
 * screen through arrancar and the footer, then reads rows through fila, which scrolls and waits,
 * because rows are bound only once laid out. Loads are asynchronous, so every check that follows a
 * click or a scroll first waits with esperar. The last test drives the adapter's network state
 * directly, to check where the progress row goes.
 */
package com.peltario.appAstun;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltario.appAstun.activities.AgendaActivity;
import com.peltario.appAstun.activities.AgendaDetalleActivity;
import com.peltario.appAstun.adapters.AgendaAdapter;
import com.peltario.appAstun.objects.NetworkState;
import com.peltario.appAstun.webservice.model.Agenda;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30-J31: the agenda from the footer, paged and filtered by category, and an event's detail. */
public class AgendaTest extends PruebaApp {

    /**
     * Set by abrirAgenda; a test must call it before it uses any of these.
     */
    private AgendaActivity agenda;
    private RecyclerView lista;
    private AgendaAdapter adaptador;

    /**
     * Starts the app on the home screen, taps the agenda footer button and opens the activity
     * whose intent was just fired. It returns only once the list is visible, so the first page of
     * events has loaded.
     */
    private void abrirAgenda() {
        arrancar().findViewById(R.id.btn_pie_agenda).performClick();
        agenda = abrir(siguienteActividad());
        lista = agenda.findViewById(R.id.vw_lista);
        adaptador = (AgendaAdapter) lista.getAdapter();
        esperar(() -> lista.getVisibility() == View.VISIBLE);
    }

    /** The row at a position, scrolled into view. */
    private static View fila(RecyclerView rv, int posicion) {
        // A RecyclerView binds only the rows it lays out, so findViewHolderForAdapterPosition
        // returns null until the scroll has been laid out; hence the wait before reading the row.
        rv.scrollToPosition(posicion);
        esperar(() -> rv.findViewHolderForAdapterPosition(posicion) != null);
        return rv.findViewHolderForAdapterPosition(posicion).itemView;
    }

    private String titulo(int posicion) {
        return ((TextView) fila(lista, posicion).findViewById(R.id.txt_item_titulo)).getText().toString();
    }

    /** Taps a category of the bar and waits for its events, or the empty view. */
    private void elegirCategoria(int posicion) {
        RecyclerView categorias = agenda.findViewById(R.id.vw_lista_catgorias);
        fila(categorias, posicion).findViewById(R.id.btn_categoria_agenda).performClick();
        // The loading view is checked right after the tap, before the response arrives. The wait
        // then ends when it is GONE, which happens whether the category has events or shows the
        // empty view.
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.vw_cargando).getVisibility());
        esperar(() -> agenda.findViewById(R.id.vw_cargando).getVisibility() == View.GONE);
    }

    @Test
    public void laAgendaPaginaLosEventosYFiltraPorCategoria() {
        abrirAgenda();
        // The first event in the server's data heads the unfiltered list.
        assertEquals("Bajada de antorchas", titulo(0));
        // Scrolling to row 19 nears the end of the loaded rows; the wait covers fetching the next
        // page, after which the list holds 22 events.
        fila(lista, 19);
        esperar(() -> adaptador.getCurrentList().size() == 22);
        assertEquals("Cierre de temporada", titulo(21));

        RecyclerView categorias = agenda.findViewById(R.id.vw_lista_catgorias);
        esperar(() -> categorias.getAdapter() != null);
        assertEquals(5, categorias.getAdapter().getItemCount());
        assertEquals("Todos", ((Button) fila(categorias, 0).findViewById(R.id.btn_categoria_agenda)).getText().toString());

        // Position 2 filters to the 7 events whose categoria.id is 2. The loop checks every one of
        // them, not just the count.
        elegirCategoria(2);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(7, adaptador.getCurrentList().size());
        for (Agenda evento : adaptador.getCurrentList()) {
            assertEquals(Integer.valueOf(2), evento.categoria.id);
        }
        assertEquals("Slalom infantil", titulo(0));

        // Position 4 has no events: the empty view takes the place of the list.
        elegirCategoria(4);
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.vw_vacia).getVisibility());
        assertEquals(View.GONE, lista.getVisibility());

        elegirCategoria(0);
        assertEquals(View.VISIBLE, lista.getVisibility());
        assertEquals(View.GONE, agenda.findViewById(R.id.vw_vacia).getVisibility());
        assertEquals("Bajada de antorchas", titulo(0));
    }

    @Test
    public void elDetalleMuestraElEventoConElColorDeSuCategoriaYSuEnlace() {
        abrirAgenda();
        // Tapping the row's vw_item opens the detail for that event, here the first one.
        fila(lista, 0).findViewById(R.id.vw_item).performClick();
        AgendaDetalleActivity detalle = abrir(siguienteActividad());

        assertEquals("Bajada de antorchas", ((TextView) detalle.findViewById(R.id.txt_titulo)).getText().toString());
        // The day "19" and the time "18:00" come from the event's date.
        assertEquals("19", ((TextView) detalle.findViewById(R.id.txt_item_fecha_dia)).getText().toString());
        assertTrue(((TextView) detalle.findViewById(R.id.txt_subtitulo)).getText().toString().endsWith("18:00"));
        // The category colour #43A047 tints both the date block's background and the title text.
        int verde = Color.parseColor("#43A047");
        assertEquals(verde, ((ColorDrawable) detalle.findViewById(R.id.vw_fecha).getBackground()).getColor());
        assertEquals(verde, ((TextView) detalle.findViewById(R.id.txt_titulo)).getCurrentTextColor());
        // The HTML text is loaded through loadDataWithBaseURL; the WebView shadow records the data
        // of the last such call.
        assertEquals("<p>Bajada de antorchas</p>",
                shadowOf((WebView) detalle.findViewById(R.id.web_texto)).getLastLoadDataWithBaseURL().data);
        // The image loads asynchronously; its progress view ends INVISIBLE, not GONE, once the
        // image is shown.
        esperar(() -> detalle.findViewById(R.id.progress_imagen).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, detalle.findViewById(R.id.img_imagen).getVisibility());

        // The link button fires ACTION_VIEW with the event's page on the test server.
        detalle.findViewById(R.id.btn_Enlace).performClick();
        Intent web = siguienteActividad();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(servidor.getUrlBase() + "/paginas/agenda_1.html"), web.getData());
    }

    /** An event whose category has no colour, or one the parser refuses, opens with the layout's colours. */
    @Test
    public void unEventoSinColorValidoDeCategoriaSeAbreIgual() {
        // Brings up the app state; the detail is then opened straight by intent, skipping the
        // list.
        arrancar();
        // Every extra except the colour is the same on both passes. Reaching the title and day
        // checks shows the screen was built with no valid colour.
        for (String color : new String[]{null, "verde"}) {
            AgendaDetalleActivity detalle = abrir(new Intent(app, AgendaDetalleActivity.class)
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_ID, "1").putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_ID, 1)
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_NOMBRE, "Eventos")
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_CATEGORIA_COLOR, color)
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_FECHA, "19/12/2026 18:00:00")
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_TITULO, "Bajada de antorchas")
                    .putExtra(AgendaDetalleActivity.INTENT_KEY_TEXTO, "<p>Bajada de antorchas</p>"));
            assertEquals("Bajada de antorchas", ((TextView) detalle.findViewById(R.id.txt_titulo)).getText().toString());
            assertEquals("19", ((TextView) detalle.findViewById(R.id.txt_item_fecha_dia)).getText().toString());
        }
    }

    /** The progress row of a page that loads or failed comes after the last event, never in its place, and is notified there. */
    @Test
    public void laFilaDeProgresoSeAnadeTrasElUltimoEvento() {
        abrirAgenda();
        fila(lista, 19);
        esperar(() -> adaptador.getCurrentList().size() == 22);

        // Slot 0 keeps the start of the last inserted range, slot 1 that of the last removed
        // range. An array is used because the anonymous observer can only write into a final
        // reference.
        int[] avisos = new int[2];
        adaptador.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onItemRangeInserted(int inicio, int cuantas) { avisos[0] = inicio; }
            @Override public void onItemRangeRemoved(int inicio, int cuantas) { avisos[1] = inicio; }
        });
        // With 22 events, LOADING appends one row at position 22: the count becomes 23 and the
        // insert is reported at 22, while row 21 still shows the last event.
        adaptador.setNetworkState(NetworkState.LOADING);
        assertEquals(23, adaptador.getItemCount());
        assertEquals(22, avisos[0]);
        assertEquals("Cierre de temporada", titulo(21));
        assertEquals(View.VISIBLE, fila(lista, 22).findViewById(R.id.progressBar1).getVisibility());

        // FAILED keeps the extra row, so the count stays 23, but its progress bar is GONE.
        adaptador.setNetworkState(NetworkState.FAILED);
        assertEquals(23, adaptador.getItemCount());
        assertEquals(View.GONE, fila(lista, 22).findViewById(R.id.progressBar1).getVisibility());

        // LOADED drops the extra row: the count returns to 22, and the removal is reported at
        // position 22.
        adaptador.setNetworkState(NetworkState.LOADED);
        assertEquals(22, adaptador.getItemCount());
        assertEquals(22, avisos[1]);
        assertEquals("Cierre de temporada", titulo(21));
    }
}
