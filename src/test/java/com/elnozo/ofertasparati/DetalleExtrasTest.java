/*
 * Robolectric tests that open Pantalla_detalle straight from an intent built by barSol, without
 * going through a list. One test follows the coupon button to Ticket and the map button to
 * MapaIndividual. The other unstars a shop opened with esFav true and checks where back leads.
 * With another favourite left, back leads to the favourites Listado. With none left, it leads to
 * Main and a toast.
 */
package com.elnozo.ofertasparati;

import static com.elnozo.ofertasparati.BuscarTest.filas;
import static com.elnozo.ofertasparati.ListadoTest.titulo;
import static com.elnozo.ofertasparati.TestSupport.siguiente;
import static com.elnozo.ofertasparati.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DetalleExtrasTest {

    @Before
    public void setUp() {
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
    }

    /** The detail of Bar Sol (shops.json id 5, coupon 7005), with the extras ListViewAdapter passes. */
    private Pantalla_detalle barSol(boolean esFav) {
        // Keys and values alternate, and the loop below steps by two, so the array length must
        // stay even. Every value is a string, the id and the coordinates included.
        String[] kv = {"id", "5", "name", "Bar Sol", "tel", "915550501", "city", "Madrid", "fb", "barsolmadrid",
                "twitter", "@barsol", "mail", "barsol@example-shop.es", "web", "www.example-shop.es",
                "text1", "Bocadillos de calamares", "text2", "Abierto todos los días", "ticket", "7005",
                "address", "Puerta del Sol 3", "coordx", "40.4169", "coordy", "-3.7033",
                "img", "[\"1.png\",\"2.png\"]", "logo", "logo.png", "type", "400"};
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Pantalla_detalle.class).putExtra("esFav", esFav);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return Robolectric.buildActivity(Pantalla_detalle.class, i).setup().get();
    }

    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cuponYMapaDelComercio() {
        Pantalla_detalle d = barSol(false);
        // The offer text arrives after setup, so the test waits for it before pressing the coupon
        // button.
        waitFor(() -> texto(d, R.id.texto_oferta).equals("Caña y tapa por 1 euro"));

        d.findViewById(R.id.ticket).performClick();
        Ticket t = siguiente(d, Ticket.class);
        assertEquals("Bar Sol", texto(t, R.id.comercio));
        assertEquals("Madrid", texto(t, R.id.ciudad));
        assertEquals("Caña y tapa por 1 euro", texto(t, R.id.titulo));
        assertEquals("1 €", texto(t, R.id.descuento));
        // The expected text is built from the same bus_validez format, so it follows any change to
        // that resource.
        assertEquals(t.getString(R.string.bus_validez, "01/01/2024", "31/12/2030"), texto(t, R.id.fechas));

        d.findViewById(R.id.botonMapa).performClick();
        MapaIndividual m = siguiente(d, MapaIndividual.class);
        assertEquals("Bar Sol", titulo(m));
        ListView pins = (ListView) m.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The single-shop map shows exactly one pin.
        assertEquals(1, pins.getAdapter().getCount());
        assertEquals("Bar Sol", ((TextView) pins.getAdapter().getView(0, null, pins)
                .findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void favoritosRehechosAlVolver() {
        android.content.SharedPreferences fav = RuntimeEnvironment.getApplication().getSharedPreferences("fav", Context.MODE_PRIVATE);
        // Favourites are keyed by the shop id as a string, with a JSON value that holds the same
        // id.
        fav.edit().putString("5", "{\"id\":5}").putString("8", "{\"id\":8}").commit();
        Pantalla_detalle d = barSol(true);
        d.findViewById(R.id.favoritos).performClick();
        d.onBackPressed();
        // Unstarring one of two favourites and going back leads to a favourites list that holds
        // only the remaining shop.
        assertEquals(Collections.singleton("Arrocería La Lonja, Valencia"), filas(siguiente(d, Listado.class)));

        // "5" is put back because the first round's click removed it, as the single-row list
        // shows. "8" is removed so that unstarring now leaves no favourites.
        fav.edit().remove("8").putString("5", "{\"id\":5}").commit();
        Pantalla_detalle sola = barSol(true);
        sola.findViewById(R.id.favoritos).performClick();
        sola.onBackPressed();
        // With no favourites left, back starts Main and shows the msg_no_fav toast.
        assertEquals(Main.class.getName(), shadowOf(sola).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sola.getString(R.string.msg_no_fav), ShadowToast.getTextOfLatestToast());
    }
}
