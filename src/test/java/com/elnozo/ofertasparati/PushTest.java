/*
 * Exercises the app's cloud-messaging side against the stub backend. Launching Main must start the
 * registration service, which sends the instance token with the device's coordinates to the server
 * and records in the "gcm" preferences that it did so. Pushes go straight into GCMIntentService as
 * receive intents. Tapping the resulting notification must open the business detail screen with
 * that business's fields from shops.json, or Main for the id 999.
 */
package com.elnozo.ofertasparati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

import stub.backend.ShopsBackend;

/** Push registration and push message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Every extra the detail screen receives; each must equal the same key of the business record.
     */
    private static final String[] EXTRAS = {"id", "name", "tel", "city", "fb", "twitter", "mail", "web", "text1",
            "text2", "ticket", "address", "coordx", "coordy", "img", "logo", "type"};

    @Test
    public void mainRegistraElTokenEnElServidor() throws Exception {
        ShopsBackend backend = TestSupport.backend();
        TestSupport.connected(true);
        TestSupport.location(true, 40.4168, -3.7038);
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Main.class).setup();

        // Robolectric records the service intent without running it, so the test builds the
        // service from that same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The registration work does not finish inside startCommand, so the test polls until the
        // sent flag appears.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.getSharedPreferences("gcm", Context.MODE_PRIVATE).contains(Main.SENT_TOKEN_TO_SERVER));

        assertTrue(app.getSharedPreferences("gcm", Context.MODE_PRIVATE).getBoolean(Main.SENT_TOKEN_TO_SERVER, false));
        // Fetches the token for the app's sender id and the instance-ID scope, to find its record
        // among the backend's registrations.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        Map<String, String> registro = null;
        for (Map<String, String> r : backend.registrations()) {
            // If the token was registered more than once, the last record wins.
            if (token.equals(r.get("token"))) registro = r;
        }
        assertNotNull(registro);
        // Coordinates arrive as the fix's decimal strings.
        assertEquals("1", registro.get("activado"));
        assertEquals("40.4168", registro.get("latitud"));
        assertEquals("-3.7038", registro.get("longitud"));
    }

    @Test
    public void pushAbreElDetalleDelComercioOMain() throws Exception {
        TestSupport.backend();
        TestSupport.connected(true);
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        push("5", "Hoy cana y tapa por 1 euro");
        // Notification ids follow the pushed ids; the wait is needed because the service posts the
        // notification after startCommand returns.
        TestSupport.waitFor(() -> nm.getNotification(5) != null);
        push("7", "Menu del dia");
        TestSupport.waitFor(() -> nm.getNotification(7) != null);
        // The first notification is still there after the second push, so pushes with different
        // ids do not replace each other.
        Notification n = nm.getNotification(5);
        assertEquals("Hoy cana y tapa por 1 euro", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the pending intent records the activity start on the application's shadow.
        n.contentIntent.send();
        Intent detalle = shadowOf(app).getNextStartedActivity();
        assertEquals(Pantalla_detalle.class.getName(), detalle.getComponent().getClassName());
        JSONObject comercio = comercio("5");
        for (String extra : EXTRAS) {
            assertEquals(extra, comercio.getString(extra), detalle.getStringExtra(extra));
        }

        push("999", "Oferta");
        TestSupport.waitFor(() -> nm.getNotification(999) != null);
        // Reads the intent wrapped in the pending intent without sending it.
        Intent main = shadowOf(nm.getNotification(999).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
    }

    /** The push as Play services delivers it to the app's listener. */
    private static void push(String id, String mensaje) {
        // A receive intent carrying the sender, the message text and the business id, run directly
        // through the service's create and start.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "123456789012");
        intent.putExtra("mensaje", mensaje);
        intent.putExtra("id", id);
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The business as the stub backend holds it. */
    private static JSONObject comercio(String id) throws Exception {
        try (InputStream in = PushTest.class.getResourceAsStream("/shops.json")) {
            // The \\A delimiter makes next() return the whole stream as one token.
            JSONArray comercios = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("comercios");
            for (int i = 0; i < comercios.length(); i++) {
                if (comercios.getJSONObject(i).getString("id").equals(id)) return comercios.getJSONObject(i);
            }
        }
        // Reached only when no record has the id, so a wrong id fails the test.
        throw new AssertionError("no business " + id);
    }
}
