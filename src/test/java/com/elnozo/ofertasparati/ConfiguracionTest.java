/*
 * Robolectric tests of the city setting in Configuracion and of how Main reacts to what it leaves
 * in the "city" preferences. The Geocodificador shadow stands in for the device geocoder. Each
 * test sets its static lugares list before leaving the screen, because the geocoding happens on
 * back. The online test chooses a city, checks the stored name and coordinates, then starts Main
 * and checks its toast and offer popup. The offline test finds no city list and gets an empty
 * geocoder answer, so "ERROR" is stored. Main then shows an error dialog, clears both preferences
 * and sends the user back to Configuracion.
 */
package com.elnozo.ofertasparati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfiguracionTest.Geocodificador.class)
public class ConfiguracionTest {

    /** The device's geocoder: places names; no answer for points, so Main sends the coordinates. */
    @Implements(Geocoder.class)
    public static class Geocodificador {
        /**
         * Static and shared across tests, so each test must set it before onBackPressed. Whatever
         * it holds, null included, is returned as is.
         */
        static List<Address> lugares;

        @Implementation
        protected List<Address> getFromLocationName(String nombre, int max) {
            return lugares;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // An empty list for every reverse lookup, so Main never gets a place name from
            // coordinates.
            return new ArrayList<>();
        }
    }

    private final SharedPreferences city = RuntimeEnvironment.getApplication().getSharedPreferences("city", Context.MODE_PRIVATE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void laCiudadElegidaGuardaSusCoordenadasYMainCargaSusOfertas() {
        TestSupport.backend();
        TestSupport.connected(true);
        Configuracion conf = Robolectric.buildActivity(Configuracion.class).setup().get();
        // Online, the content fragment is ConfigOpciones, and its "ubicacion" list offers each
        // city prefixed with its postal code.
        ListPreference lista = (ListPreference) fragmento(conf, ConfigOpciones.class).findPreference("ubicacion");
        assertArrayEquals(new CharSequence[]{"28013 Madrid", "41001 Sevilla", "46001 Valencia"}, lista.getEntryValues());
        // Calls the change listener directly to stand in for a user choice. The value is stored
        // only if the listener accepts it, as ListPreference itself would do.
        if (lista.getOnPreferenceChangeListener().onPreferenceChange(lista, "28013 Madrid")) lista.setValue("28013 Madrid");
        assertEquals("28013 Madrid", lista.getSummary());

        Address madrid = new Address(Locale.ROOT);
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        Geocodificador.lugares = Collections.singletonList(madrid);
        conf.onBackPressed();
        // Saving happens after back returns, so the test waits for "nombre". The coordinates are
        // stored as strings, for example "40.4168".
        TestSupport.waitFor(() -> city.contains("nombre"));
        assertEquals("28013 Madrid", city.getString("nombre", null));
        assertEquals("40.4168", city.getString("latitud", null));
        assertEquals("-3.7038", city.getString("longitud", null));
        assertEquals(Main.class.getName(), shadowOf(conf).getNextStartedActivity().getComponent().getClassName());

        TestSupport.location(false, 0, 0);
        Robolectric.buildActivity(Main.class).setup();
        // The expected toast has two spaces before the city name and must match exactly.
        assertTrue(ShadowToast.showedToast("Tienes seleccionada  Madrid como ciudad."));
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView lv = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listofertas);
        List<Object> nombres = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            nombres.add(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"));
        }
        // Compared as a list, so the order in which the popup shows the offers is part of the
        // check.
        assertEquals(Arrays.asList("Asador Chamartín", "Restaurante El Foro", "Bar Sol"), nombres);
    }

    @Test
    public void sinConexionNoHayListaYUnaCiudadSinLugarLlevaAlAvisoDeError() {
        // commit() writes synchronously, so the value is in place before Configuracion reads it.
        prefs.edit().putString("ubicacion", "41001 Sevilla").commit();
        TestSupport.connected(false);
        Configuracion conf = Robolectric.buildActivity(Configuracion.class).setup().get();
        // Offline, ConfigOpcionesNoInternet is shown and has no "ubicacion" preference to choose
        // from.
        assertNull(fragmento(conf, ConfigOpcionesNoInternet.class).findPreference("ubicacion"));

        // An empty result for the name lookup is what makes the saved name "ERROR".
        Geocodificador.lugares = new ArrayList<>();
        conf.onBackPressed();
        TestSupport.waitFor(() -> city.contains("nombre"));
        assertEquals("ERROR", city.getString("nombre", null));

        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_error_ciudad), ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog finishes Main, removes "ubicacion" and "nombre", and starts
        // Configuracion.
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(main::isFinishing);
        assertFalse(prefs.contains("ubicacion"));
        assertFalse(city.contains("nombre"));
        assertEquals(Configuracion.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static PreferenceFragment fragmento(Configuracion conf, Class<?> clase) {
        // Waits until the fragment in android.R.id.content is an instance of the requested class,
        // because the cast on the next line needs that type.
        TestSupport.waitFor(() -> clase.isInstance(conf.getFragmentManager().findFragmentById(android.R.id.content)));
        return (PreferenceFragment) conf.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
