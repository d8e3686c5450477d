/*
 * Robolectric tests of Buscar's city and category spinners and its three buttons: list, text
 * search and map. Each test builds the screen through buscar(), presses a button, picks up the
 * started activity with siguiente and checks its rows, pins, title or the toast shown instead.
 * filas is shared with other test classes and compares rows as a set, so row order is never
 * checked here. The map test also swaps the backend's answer for TestSupport.respuesta values,
 * with the backend restored in a finally block.
 */
package com.elnozo.ofertasparati;

import static com.elnozo.ofertasparati.ListadoTest.titulo;
import static com.elnozo.ofertasparati.TestSupport.siguiente;
import static com.elnozo.ofertasparati.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BuscarTest {

    @Before
    public void setUp() {
        // Every test starts from the same state: the TestSupport backend, connectivity on and
        // location(false, 0, 0).
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
    }

    /** Buscar with the city list loaded and the given city and category chosen. */
    private Buscar buscar(String ciudad, int categoria) {
        Buscar b = Robolectric.buildActivity(Buscar.class).setup().get();
        Spinner c = b.findViewById(R.id.ciudad);
        // The city spinner fills later than setup(), so matching before this wait would find no
        // item. If no item equals the city, the spinner keeps its default selection.
        waitFor(() -> c.getCount() > 0);
        for (int i = 0; i < c.getCount(); i++) {
            if (c.getItemAtPosition(i).equals(ciudad)) c.setSelection(i);
        }
        Spinner k = b.findViewById(R.id.categoria);
        for (int i = 0; i < k.getCount(); i++) {
            // The category is matched against its localized text, so callers pass a string
            // resource id rather than a label.
            if (k.getItemAtPosition(i).equals(b.getString(categoria))) k.setSelection(i);
        }
        return b;
    }

    /** The names of the rows Listado shows once its download ends. */
    static Set<String> filas(Listado l) {
        ListView lv = l.findViewById(R.id.listview);
        // The adapter is set only when the download ends, so reading rows earlier would fail.
        waitFor(() -> lv.getAdapter() != null);
        Set<String> s = new HashSet<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with getView(i, null, lv). Only its R.id.name text is
            // kept, and duplicate names collapse in the set.
            s.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
        }
        return s;
    }

    @Test
    public void listaDeCiudadYCategoria() {
        Buscar b = buscar("Madrid", R.string.bares);
        b.findViewById(R.id.listar).performClick();
        Listado l = siguiente(b, Listado.class);
        // The title of the list is the chosen city.
        assertEquals(new HashSet<>(Arrays.asList("Cervecería Retiro, Madrid", "Bar Sol, Madrid")), filas(l));
        assertEquals("Madrid", titulo(l));
    }

    @Test
    public void busquedaPorTexto() {
        Buscar b = buscar("Madrid", R.string.bus_todas);
        b.findViewById(R.id.buscar_texto).performClick();
        // With empty text, a toast appears and no activity is started.
        assertEquals(b.getString(R.string.bus_texto_vacio), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());

        ((EditText) b.findViewById(R.id.texto)).setText("paella");
        b.findViewById(R.id.buscar_texto).performClick();
        Listado l = siguiente(b, Listado.class);
        // Madrid is the selected city, but the only expected row is in Valencia, so the text
        // search is expected to ignore the chosen city.
        assertEquals(Collections.singleton("Arrocería La Lonja, Valencia"), filas(l));
        assertTrue(titulo(l).contains("paella"));
    }

    @Test
    public void mapaDeCiudad() throws Exception {
        Buscar b = buscar("Sevilla", R.string.bus_todas);
        b.findViewById(R.id.mapa).performClick();
        Mapa m = siguiente(b, Mapa.class);
        // Under test, the map fragment's view is a ListView, and each pin's name is read from
        // android.R.id.text1.
        ListView lv = (ListView) m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        waitFor(() -> lv.getAdapter().getCount() == 2);
        List<String> pins = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            pins.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Farmacia Giralda", "Bar Triana")), new HashSet<>(pins));
        // The order of the pins is not fixed, so the clicked position is looked up by name first.
        int triana = pins.indexOf("Bar Triana");
        lv.performItemClick(null, triana, triana);
        assertEquals("Bar Triana", titulo(siguiente(m, Pantalla_detalle.class)));

        // sin comercios de esa categoría en la ciudad: aviso y se cierra
        b = buscar("Sevilla", R.string.viajes);
        b.findViewById(R.id.mapa).performClick();
        Mapa vacio = siguiente(b, Mapa.class);
        waitFor(vacio::isFinishing);
        assertEquals(b.getString(R.string.msg_no_establ), ShadowToast.getTextOfLatestToast());

        // una lista vacía o una fila sin coordenadas: el mismo aviso
        for (String respuesta : Arrays.asList("[]", TestSupport.SIN_COORDENADAS)) {
            // Both rounds expect the same message, so the old toast is cleared. Otherwise a toast
            // left over from the previous round would pass the check by itself.
            ShadowToast.reset();
            TestSupport.respuesta(respuesta);
            try {
                b.findViewById(R.id.mapa).performClick();
                Mapa otro = siguiente(b, Mapa.class);
                waitFor(otro::isFinishing);
                assertEquals(b.getString(R.string.msg_no_establ), ShadowToast.getTextOfLatestToast());
            } finally {
                // Restores the backend even when an assertion fails, so the override never carries
                // into the next round or the next test.
                TestSupport.backend();
            }
        }
    }
}
