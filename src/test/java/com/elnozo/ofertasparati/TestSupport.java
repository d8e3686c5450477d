package com.elnozo.ofertasparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.backend.ShopsBackend;

/** Shared by the tests: the stub backend behind the proxy settings, the device's state, and waiting for the app's tasks. */
public final class TestSupport {
    private static ShopsBackend backend;
    private static HttpServer servidor;
    private static volatile String respuesta;

    /** A server's list of one business (with the offer's fields too) whose coordinates are not numbers. */
    public static final String SIN_COORDENADAS = "[{\"id\":\"1\",\"user\":\"1\",\"name\":\"Bar\",\"type\":\"100\","
            + "\"tel\":\"\",\"fax\":\"\",\"web\":\"\",\"fb\":\"\",\"twitter\":\"\",\"address\":\"\",\"city\":\"Madrid\","
            + "\"cp\":\"28013\",\"coordx\":\"\",\"coordy\":\"\",\"text1\":\"\",\"text2\":\"\",\"ticket\":\"\",\"img\":\"\","
            + "\"logo\":\"a.png\",\"title\":\"Oferta\",\"path\":\"a.png\"}]";

    private TestSupport() {
    }

    /** Starts the stub backend once and points every http:// host at it, as the start does. */
    public static synchronized ShopsBackend backend() {
        if (backend == null) {
            backend = ShopsBackend.start(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        return backend;
    }

    /** Points every http:// host at a server that answers each request with this body, until backend() is called. */
    public static synchronized void respuesta(String cuerpo) throws IOException {
        respuesta = cuerpo;
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            servidor.createContext("/", ex -> {
                byte[] b = respuesta.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            servidor.start();
        }
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    /** Connected or not, as ConnectionDetector sees it. */
    public static void connected(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Network location on with the permission granted and a last fix, or off. */
    public static void location(boolean on, double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        if (on) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setTime(System.currentTimeMillis());
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        }
    }

    /** The activity that a asked for last, built from its intent; it must be of class cls. */
    public static <T extends Activity> T siguiente(Activity a, Class<T> cls) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
