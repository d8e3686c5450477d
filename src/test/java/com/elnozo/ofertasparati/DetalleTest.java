/*
 * Robolectric tests of Pantalla_detalle opened the way a user reaches it from Main. One test uses
 * the offers popup, which appears with a location near the centre. The others use detalle(), which
 * goes through Main's first category button, which Listado titles Restauración, and clicks the row
 * whose name matches. The tests cover the extras handed to the screen and the intent each contact
 * button starts. They also cover dimmed, inert buttons when data is missing, the favourite star
 * and its toasts, and opening the gallery from a loaded image. Main is kept in a field so a test
 * can return to it, and MainTest.terminar() runs after each test.
 */
package com.elnozo.ofertasparati;

import static com.elnozo.ofertasparati.ListadoTest.filas;
import static com.elnozo.ofertasparati.ListadoTest.titulo;
import static com.elnozo.ofertasparati.MainTest.lanzar;
import static com.elnozo.ofertasparati.MainTest.popup;
import static com.elnozo.ofertasparati.MainTest.texto;
import static com.elnozo.ofertasparati.TestSupport.siguiente;
import static com.elnozo.ofertasparati.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DetalleTest {
    /**
     * The order must match the acciones and datos arrays in detalleDelComercioYSusBotones, since
     * they are indexed together.
     */
    private static final int[] BOTONES = {R.id.botonLlamar, R.id.botonMail, R.id.botonWeb, R.id.botonFB, R.id.botonTwitter};

    private Main main;

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
    }

    @After
    public void tearDown() {
        MainTest.terminar();
    }

    /** The detail opened from the given row of Main's Restauración list (no location, no city: the whole category). */
    private Pantalla_detalle detalle(String nombre) {
        main = lanzar();
        main.findViewById(R.id.boton1).performClick();
        Listado l = siguiente(main, Listado.class);
        ListView lv = l.findViewById(R.id.listview);
        waitFor(() -> lv.getAdapter() != null);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View fila = lv.getAdapter().getView(i, null, lv);
            // Matching on the name followed by a comma keeps a name from matching a longer one
            // that starts with it.
            if (texto(fila, R.id.name).startsWith(nombre + ",")) fila.performClick();
        }
        return siguiente(l, Pantalla_detalle.class);
    }

    @Test
    public void unaOfertaDelPopupAbreSuComercio() {
        // A location near the centre is needed for the offers popup to appear.
        TestSupport.location(true, 40.4168, -3.7038);
        main = lanzar();
        waitFor(() -> popup() != null);
        ListView lv = popup().getContentView().findViewById(R.id.listofertas);
        lv.getAdapter().getView(0, null, lv).performClick();
        // The start happens later, so the test waits with peek. Peek leaves the intent in the
        // queue for siguiente to pick up.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent i = shadowOf(main).peekNextStartedActivity();
        String[] barSol = {"id", "5", "name", "Bar Sol", "tel", "915550501", "city", "Madrid", "address", "Puerta del Sol 3",
                "ticket", "7005", "coordx", "40.4169", "coordy", "-3.7033", "img", "[\"1.png\",\"2.png\"]", "logo", "logo.png",
                "type", "400", "mail", "barsol@example-shop.es", "web", "www.example-shop.es", "fb", "barsolmadrid",
                "twitter", "@barsol", "text1", "Bocadillos de calamares", "text2", "Abierto todos los días"};
        for (int k = 0; k < barSol.length; k += 2) {
            // The key is the assertion message, so a failure names the extra that differs.
            assertEquals(barSol[k], barSol[k + 1], i.getStringExtra(barSol[k]));
        }
        assertEquals("Bar Sol", titulo(siguiente(main, Pantalla_detalle.class)));
    }

    @Test
    public void detalleDelComercioYSusBotones() {
        Pantalla_detalle d = detalle("Restaurante El Foro");
        assertEquals("Restaurante El Foro", titulo(d));
        assertEquals("Calle Mayor 12, Madrid", texto(d.getWindow().getDecorView(), R.id.completeAddress));
        assertEquals("Cocina madrileña de mercado", texto(d.getWindow().getDecorView(), R.id.texto1));
        assertEquals("Menú del día de lunes a viernes", texto(d.getWindow().getDecorView(), R.id.texto2));
        // The pager has one page per image of the shop, three here.
        assertEquals(3, ((ViewPager) d.findViewById(R.id.imagenes)).getAdapter().getCount());
        waitFor(() -> texto(d.getWindow().getDecorView(), R.id.texto_oferta).equals("Menú del día con 10% de descuento"));

        String[] acciones = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        String[] datos = {"tel:915550201", "mailto:info@example-foro.es", "http://www.example-foro.es",
                "https://www.facebook.com/elforomadrid", "twitter://user?screen_name=elforo"};
        for (int k = 0; k < BOTONES.length; k++) {
            d.findViewById(BOTONES[k]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own click.
            Intent i = shadowOf(d).getNextStartedActivity();
            assertEquals(acciones[k], i.getAction());
            assertEquals(datos[k], i.getDataString());
        }
    }

    @Test
    public void sinDatosLosBotonesAtenuadosYSinOferta() {
        Pantalla_detalle d = detalle("Taberna La Latina");
        waitFor(() -> texto(d.getWindow().getDecorView(), R.id.texto_oferta).equals(d.getString(R.string.msg_no_oferta)));
        for (int b : BOTONES) {
            // Alpha 0.2 is compared with a tolerance of 0.001. A dimmed button must also have no
            // click listener.
            assertEquals(0.2f, d.findViewById(b).getAlpha(), 0.001f);
            assertFalse(d.findViewById(b).hasOnClickListeners());
        }
    }

    @Test
    public void laEstrellaGuardaYQuitaElFavorito() {
        Pantalla_detalle d = detalle("Restaurante El Foro");
        CheckBox estrella = d.findViewById(R.id.favoritos);
        assertFalse(estrella.isChecked());
        estrella.performClick();
        assertEquals(d.getString(R.string.msg_add_fav), ShadowToast.getTextOfLatestToast());
        // Opening favourites from Main right after starring lists exactly this shop.
        main.findViewById(R.id.favoritos).performClick();
        assertEquals(Collections.singletonList("Restaurante El Foro, Madrid"), filas(siguiente(main, Listado.class)));

        estrella.performClick();
        assertEquals(d.getString(R.string.msg_del_fav), ShadowToast.getTextOfLatestToast());
        // Unstarring removes key "2", this shop's id, from the "fav" preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("fav", Context.MODE_PRIVATE).contains("2"));
    }

    @Test
    public void unaImagenCargadaAbreLaGaleria() {
        Pantalla_detalle d = detalle("Restaurante El Foro");
        ViewPager pager = d.findViewById(R.id.imagenes);
        // Images load later, and only a loaded page has a click listener, so the test waits until
        // cargada finds one.
        waitFor(() -> cargada(pager) != null);
        cargada(pager).performClick();
        Galeria g = siguiente(d, Galeria.class);
        // The gallery title sits in R.id.titleBar, not in R.id.title as on the other screens.
        assertEquals("Restaurante El Foro", texto(g.findViewById(R.id.toolbar), R.id.titleBar));
        assertNotNull(((ImageView) g.findViewById(R.id.imageView1)).getDrawable());
    }

    /** A page of the pager whose image has loaded (only those listen to clicks). */
    private static View cargada(ViewPager pager) {
        // Only the pages the pager has attached are examined. It returns null while none has
        // loaded, which lets waitFor retry.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) return pager.getChildAt(i);
        }
        return null;
    }
}
