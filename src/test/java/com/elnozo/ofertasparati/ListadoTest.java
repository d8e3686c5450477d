/*
 * Robolectric tests of Listado as opened from Main's buttons. One test covers a category near the
 * user with distances, a pull-to-refresh that moves the nearest shop, and a failing refresh. It
 * also covers a category with nothing nearby, which is offered as a whole through a dialog. The
 * other covers the favourites list, or the toast shown when there are none. filas and titulo are
 * shared with other test classes, and filas returns a list, so row order is checked.
 */
package com.elnozo.ofertasparati;

import static com.elnozo.ofertasparati.MainTest.dialogo;
import static com.elnozo.ofertasparati.MainTest.lanzar;
import static com.elnozo.ofertasparati.MainTest.mensaje;
import static com.elnozo.ofertasparati.MainTest.pulsar;
import static com.elnozo.ofertasparati.MainTest.texto;
import static com.elnozo.ofertasparati.TestSupport.siguiente;
import static com.elnozo.ofertasparati.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListadoTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.connected(true);
    }

    @After
    public void tearDown() {
        MainTest.terminar();
    }

    /** Each row as "name, city", plus " | distance" when shown, once the download ends. */
    static List<String> filas(Listado l) {
        // The adapter appears only when the download ends. Rows are inflated fresh with getView(i,
        // null, lv).
        ListView lv = l.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter() != null);
        List<String> f = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            View d = v.findViewById(R.id.distancia);
            // The distance is added only when its view is visible, so rows without a location read
            // as "name, city".
            f.add(texto(v, R.id.name) + (d.getVisibility() == View.VISIBLE ? " | " + texto(v, R.id.distancia) : ""));
        }
        return f;
    }

    static String titulo(Activity a) {
        // The title is read from R.id.title inside the toolbar.
        return texto(a.findViewById(R.id.toolbar), R.id.title);
    }

    @Test
    public void categoriaCercaDelUsuarioSinCercaYRefresco() throws Exception {
        // Rows are expected nearest first, as the values 246 m, 749 m and 5.17 km show.
        TestSupport.location(true, 40.4168, -3.7038);
        Main main = lanzar();
        main.findViewById(R.id.boton1).performClick();
        Listado l = siguiente(main, Listado.class);
        assertEquals(main.getString(R.string.restauracion), titulo(l));
        assertEquals(Arrays.asList("Restaurante El Foro, Madrid | 246 m", "Taberna La Latina, Madrid | 749 m",
                "Asador Chamartín, Madrid | 5.17 km"), filas(l));

        // deslizar para recargar: vuelve a tomar la ubicación (ahora junto al asador)
        TestSupport.location(true, 40.4580, -3.6780);
        SwipeRefreshLayout swipe = l.findViewById(R.id.swipe_refresh_layout);
        // The listener is read from the private mListener field, so onRefresh can be called
        // without a swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The refresh runs later. From the new location, the shop that was third is expected
        // first.
        waitFor(() -> filas(l).get(0).startsWith("Asador Chamartín"));
        assertFalse(swipe.isRefreshing());

        // un refresco que falla (una fila sin coordenadas): aviso y el indicador se para
        TestSupport.respuesta(TestSupport.SIN_COORDENADAS);
        try {
            // The indicator is turned on first, so the check below proves that the failing refresh
            // stops it and not that it never started.
            swipe.setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            waitFor(() -> main.getString(R.string.msg_error_carga).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(swipe.isRefreshing());
        } finally {
            // Restores the backend even if an assertion fails, so the failing response does not
            // reach the rest of the test.
            TestSupport.backend();
        }

        // ninguna agencia de viajes cerca: el aviso ofrece toda la categoría
        main.findViewById(R.id.boton10).performClick();
        Listado viajes = siguiente(main, Listado.class);
        // With nothing nearby, a dialog with msg_no_comercios_por_cp appears, and its positive
        // button reads "mostrar".
        waitFor(() -> dialogo() != null && mensaje(dialogo()).equals(main.getString(R.string.msg_no_comercios_por_cp)));
        assertEquals(main.getString(R.string.mostrar), dialogo().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // After accepting, the whole category is listed, still with the distance from the user:
        // 302.97 km.
        assertEquals(Arrays.asList("Viajes Turia, Valencia | 302.97 km"), filas(viajes));
    }

    @Test
    public void favoritosGuardadosOElAviso() {
        TestSupport.location(false, 0, 0);
        Main main = lanzar();
        main.findViewById(R.id.favoritos).performClick();
        assertEquals(main.getString(R.string.error_favoritos), ShadowToast.getTextOfLatestToast());
        // With no favourites, only the toast appears and no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        RuntimeEnvironment.getApplication().getSharedPreferences("fav", Context.MODE_PRIVATE).edit()
                .putString("2", "{\"id\":2}").putString("5", "{\"id\":5}").commit();
        main.findViewById(R.id.favoritos).performClick();
        Listado l = siguiente(main, Listado.class);
        assertEquals(main.getString(R.string.favoritos), titulo(l));
        assertEquals(Arrays.asList("Restaurante El Foro, Madrid", "Bar Sol, Madrid"), filas(l));
    }
}
