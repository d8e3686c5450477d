/*
 * Drives the Main activity under Robolectric with faked connectivity, location, geocoder and HTTP
 * backend, and checks what the user sees: the home buttons, the offers popup, toasts and alert
 * dialogs, and the counters kept in the "city" preferences. Each test sets the device state
 * through TestSupport before launching, because Main reads that state while starting. Helpers read
 * the latest popup, its rows and the latest alert dialog from Robolectric's shadows. terminar
 * drains the app's background tasks so that one launch's downloads finish before the next
 * assertion or test.
 */
package com.elnozo.ofertasparati;

import static com.elnozo.ofertasparati.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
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

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** The device's geocoder answering a postal code (Robolectric's keeps its answer per instance, and getCP makes its own). */
    @Implements(Geocoder.class)
    public static class Geocodificador {
        /**
         * Every Geocoder reads this value while the shadow is active. It is static and nothing
         * here resets it, so each test that uses the shadow sets it before launching. A null value
         * yields an address with no postal code.
         */
        static String cp;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Each call builds a fresh one-address list whatever the coordinates or max, so every
            // lookup sees the current cp.
            Address a = new Address(new Locale("es", "ES"));
            a.setPostalCode(cp);
            return Collections.singletonList(a);
        }
    }

    /**
     * The app's own "city" store; the tests seed and read its cp, ubi and voto keys directly.
     */
    private final SharedPreferences city = RuntimeEnvironment.getApplication().getSharedPreferences("city", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        // Drains queued tasks after each test so that a download still running from one test
        // cannot deliver its result into the next.
        terminar();
    }

    static Main lanzar() {
        // setup() runs the lifecycle through resume and the first layout, so Main's start-up
        // checks have already run when this returns.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** Lets the app's queued AsyncTasks end and deliver their results: getCP first, then the download it starts. */
    static void terminar() {
        // Two rounds are needed: a task started from the first round's result is only queued once
        // that result is delivered, so one round would not wait for it.
        for (int ronda = 0; ronda < 2; ronda++) {
            AtomicBoolean hecho = new AtomicBoolean();
            // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this marker runs
            // only after every task queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> hecho.set(true));
            waitFor(hecho::get);
            // Finished tasks post their results to the main looper; idling it here delivers
            // results posted after waitFor's last idle.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static PopupWindow popup() {
        // Robolectric keeps the most recent popup across launches in the same test, so a non-null
        // value does not prove that the current activity opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Each popup row as "name, city | offer | distance". */
    static List<String> filas(PopupWindow pw) {
        ListView lv = pw.getContentView().findViewById(R.id.listofertas);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter inflate a new row for each index, independent
            // of what the ListView has laid out.
            View v = lv.getAdapter().getView(i, null, lv);
            l.add(texto(v, R.id.name) + " | " + texto(v, R.id.imOfer) + " | " + texto(v, R.id.distancia));
        }
        return l;
    }

    static String texto(View v, int id) {
        // A missing id or a view that is not a TextView throws here, which fails the calling test.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The latest alert dialog (null when the latest dialog is none or a progress dialog). */
    static AlertDialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    /** Taps a button of the latest alert dialog (its handler runs on the main looper). */
    static void pulsar(int boton) {
        // Throws NullPointerException when the latest dialog is not an alert dialog, so it must be
        // called while one is showing.
        dialogo().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String mensaje(Dialog d) {
        // A null dialog gives null, so assertEquals reports a mismatch instead of throwing.
        return d == null ? null : texto(d.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void inicioConSusBotonesYSinConexionElAviso() {
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        Main main = lanzar();
        assertEquals(main.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        // The two arrays are parallel: the button at each index must show exactly the label at the
        // same index of palabras.
        int[] ids = {R.id.boton1, R.id.boton2, R.id.boton3, R.id.boton4, R.id.boton5, R.id.boton6, R.id.boton7,
                R.id.boton8, R.id.boton9, R.id.boton10, R.id.boton11, R.id.boton12, R.id.favoritos, R.id.buscar, R.id.ofertas};
        int[] palabras = {R.string.restauracion, R.string.salud, R.string.repara, R.string.bares, R.string.regalos,
                R.string.hogar, R.string.moda, R.string.formacion, R.string.ocio, R.string.viajes, R.string.alimentacion,
                R.string.servicios, R.string.favoritos, R.string.buscar, R.string.ofertas};
        for (int i = 0; i < ids.length; i++) {
            View boton = main.findViewById(ids[i]);
            assertTrue(boton.isShown());
            // Labels are TextView siblings in the button's parent cell. Only visible ones count,
            // and the list must equal the one expected word, so a hidden, extra or duplicate label
            // fails.
            ViewGroup celda = (ViewGroup) boton.getParent();
            List<String> visibles = new ArrayList<>();
            for (int k = 0; k < celda.getChildCount(); k++) {
                if (celda.getChildAt(k) instanceof TextView && celda.getChildAt(k).isShown()) {
                    visibles.add(((TextView) celda.getChildAt(k)).getText().toString());
                }
            }
            assertEquals(Collections.singletonList(main.getString(palabras[i])), visibles);
        }

        // Network state is read at launch, so switching it off and launching a second activity is
        // enough to get the no-internet dialog.
        TestSupport.connected(false);
        Main sinRed = lanzar();
        assertEquals(sinRed.getString(R.string.msg_no_internet), mensaje(dialogo()));
    }

    @Test
    public void ofertasCercanasLaPrimeraVezYDesdeSuBoton() {
        TestSupport.backend();
        TestSupport.connected(true);
        // A fix in central Madrid; the expected distances below are measured from it.
        TestSupport.location(true, 40.4168, -3.7038);
        lanzar();
        // The popup opens once the background download and its result delivery finish, so this
        // polls instead of asserting right after launch.
        waitFor(() -> popup() != null);
        PopupWindow pw = popup();
        // Rows are expected nearest first: 44 m, then 246 m, then 5.17 km, the last shown in
        // kilometres.
        List<String> cerca = Arrays.asList(
                "Bar Sol, Madrid | Caña y tapa por 1 euro | 44 m",
                "Restaurante El Foro, Madrid | Menú del día con 10% de descuento | 246 m",
                "Asador Chamartín, Madrid | Cordero asado 2x1 | 5.17 km");
        assertTrue(pw.isShowing());
        assertEquals(cerca, filas(pw));
        pw.getContentView().findViewById(R.id.btn_close_popup).performClick();
        assertFalse(pw.isShowing());
        // Lets the first launch's tasks finish so they cannot open a popup during the second
        // launch.
        terminar();

        Main otra = lanzar();
        terminar();
        assertTrue(otra.findViewById(R.id.ofertas).hasOnClickListeners());
        // The latest popup is still the one closed above, so the second launch opened none by
        // itself; only the button brings the offers back, with the same rows.
        assertSame(pw, popup());
        otra.findViewById(R.id.ofertas).performClick();
        assertTrue(popup().isShowing());
        assertEquals(cerca, filas(popup()));
    }

    @Test
    @Config(shadows = Geocodificador.class)
    public void conCodigoPostalSePidenLasOfertasDeSuZona() {
        List<String> madrid = Arrays.asList("Bar Sol, Madrid", "Restaurante El Foro, Madrid", "Asador Chamartín, Madrid");
        // The shadowed geocoder reports this postal code for any coordinates, so Main asks for the
        // offers of that zone instead of those near the fix.
        Geocodificador.cp = "46001";
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(true, 40.4168, -3.7038);
        lanzar();
        waitFor(() -> popup() != null);
        // The stored value is the postal code's first two digits: 46001 gives 46.
        assertEquals("46", city.getString("cp", null));
        assertEquals(Arrays.asList("Arrocería La Lonja, Valencia", "Horno San Vicente, Valencia"), nombres(popup()));

        // sin código postal, o con uno demasiado corto: se piden las de sus coordenadas
        for (String cp : new String[]{null, "46"}) {
            // The "cp" key must be gone after each of these launches, so the value saved by the
            // first launch is cleared and not reused.
            Geocodificador.cp = cp;
            Main main = lanzar();
            // The geocoding task has to finish before the preference check; otherwise the key
            // could still hold the earlier value.
            terminar();
            assertFalse(city.contains("cp"));
            main.findViewById(R.id.ofertas).performClick();
            assertEquals(madrid, nombres(popup()));
        }
    }

    private static List<String> nombres(PopupWindow pw) {
        List<String> nombres = new ArrayList<>();
        for (String f : filas(pw)) {
            // Keeps the text before the first " | ", which is the "name, city" part that filas
            // builds.
            nombres.add(f.substring(0, f.indexOf(" | ")));
        }
        return nombres;
    }

    @Test
    public void sinDescargaElBotonDeOfertasAvisa() throws Exception {
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(true, 40.4168, -3.7038);
        int cerrado;
        // Binds a free port and closes it at once, so nothing listens there and every download
        // through the proxy fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(cerrado));
        try {
            Main main = lanzar();
            terminar();
            main.findViewById(R.id.ofertas).performClick();
            // With the download failed, the button shows the error toast and opens no popup.
            assertEquals(main.getString(R.string.msg_error_ofertas), ShadowToast.getTextOfLatestToast());
            assertNull(popup());

            // una oferta sin coordenadas: el mismo aviso
            ShadowToast.reset();
            // respuesta also changes only the proxy port, so the host set by backend() still
            // applies.
            TestSupport.respuesta(TestSupport.SIN_COORDENADAS);
            Main otra = lanzar();
            terminar();
            otra.findViewById(R.id.ofertas).performClick();
            assertEquals(main.getString(R.string.msg_error_ofertas), ShadowToast.getTextOfLatestToast());
            assertNull(popup());
        } finally {
            // Restores the stub backend's port for later tests, because the proxy settings are
            // system properties shared by the whole JVM.
            TestSupport.backend();
        }
    }

    @Test
    public void sinUbicacionNiCiudadLosAvisos() {
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        Main main = lanzar();
        assertEquals(main.getString(R.string.msg_loc_on), mensaje(dialogo()));
        // Declining the prompt to turn location on, with no saved city, leads to a second dialog.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main.getString(R.string.msg_no_loc), mensaje(dialogo()));
    }

    @Test
    public void conCiudadElRecordatorioDeUbicacionCadaSieteArranques() {
        TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        // A saved city, in both the default preferences and the "city" store, lets Main start
        // without a location fix.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ubicacion", "46001 Valencia").commit();
        // With ubi at 6 the test expects no dialog on the next launch and the location prompt on
        // the one after.
        city.edit().putString("nombre", "46001 Valencia").putString("latitud", "39.4699")
                .putString("longitud", "-0.3763").putInt("ubi", 6).commit(); // tras cinco arranques
        lanzar();
        // Lets the launch's tasks finish first, so any dialog they would open is caught by the
        // null check.
        terminar();
        assertNull(ShadowDialog.getLatestDialog());
        Main septimo = lanzar();
        assertEquals(septimo.getString(R.string.msg_loc_on), mensaje(dialogo()));
    }

    @Test
    public void recordatorioDeVotoEnElDecimoArranque() {
        TestSupport.connected(true);
        TestSupport.location(false, 0, 0);
        // nunca: no vuelve a salir
        city.edit().putInt("voto", 10).commit();
        Main main = lanzar();
        // A voto of 10 makes this launch show the rating prompt instead of the location one.
        assertEquals(main.getString(R.string.vota_msg), mensaje(dialogo()));
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        // Declining sets the counter to 36, and the next launch shows the location prompt, not the
        // rating one.
        assertEquals(36, city.getInt("voto", 0));
        assertEquals(main.getString(R.string.vota_recordatorio), ShadowToast.getTextOfLatestToast());
        lanzar();
        assertEquals(main.getString(R.string.msg_loc_on), mensaje(dialogo()));

        // más tarde: sigue contando hasta el vigésimo
        city.edit().putInt("voto", 10).commit();
        lanzar();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Choosing later only advances the counter by one, from 10 to 11.
        assertEquals(11, city.getInt("voto", 0));
        // Each launch must raise voto or this loop never ends; until it reaches 20, every launch
        // shows the location prompt.
        while (city.getInt("voto", 0) < 20) {
            lanzar();
            assertEquals(main.getString(R.string.msg_loc_on), mensaje(dialogo()));
        }
        lanzar();
        // At 20 the rating prompt comes back.
        assertEquals(main.getString(R.string.vota_msg), mensaje(dialogo()));

        // valorar: la página de la tienda
        city.edit().putInt("voto", 10).commit();
        Main vota = lanzar();
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button opens the store page and sets voto to 36, the same value as
        // declining.
        Intent tienda = shadowOf(vota).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.elnozo.ofertasparati", tienda.getDataString());
        assertEquals(36, city.getInt("voto", 0));
    }
}
