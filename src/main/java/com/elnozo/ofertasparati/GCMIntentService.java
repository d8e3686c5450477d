/*
 * Turns a push message with "mensaje" and "id" keys into a system notification. It first fixes the
 * message encoding, then posts the id to the server and reads back the matching record. If the
 * reply is an array, the notification opens Pantalla_detalle with that record's fields as extras;
 * otherwise it opens Main. The fields carry the parsed record from the loop to the intent build
 * within one mostrarNotification call. The numeric id serves as the notification id, so a newer
 * message for the same id replaces the earlier one.
 */
package com.elnozo.ofertasparati;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GcmListenerService {
    /**
     * Overwritten by each element of the server reply, so after the loop they hold the last
     * record.
     */
    String id;
    String name;
    String phone;
    String email;
    String web;
    String address;
    String fb;
    String twitter;
    String city;
    String coordx;
    String coordy;
    String text1;
    String text2;
    String ticket;
    String img;
    String logo;
    String type;
    int[] color;

    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (data != null) {
            // Messages without both keys are ignored and produce no notification.
            if (data.containsKey("mensaje") && data.containsKey("id")) {
                String mensaje = data.getString("mensaje");
                String id_comercio = data.getString("id");
                mostrarNotification(mensaje, id_comercio);
            }
        }
    }

    private void mostrarNotification(String msg, String id_comercio) {
        Bitmap bm;
        int icono;
        // Lollipop and later get the notif drawable as small icon; earlier versions get small.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icono = R.drawable.notif;
        } else {
            icono = R.drawable.small;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String mensaje;
        try {
            // Treats the text as Latin-1 bytes and decodes them as UTF-8, which turns UTF-8 that
            // was read as Latin-1, such as "Ã±", back into "ñ"; if the charset is unsupported, the
            // text is kept as is.
            mensaje = new String(msg.getBytes("8859_1"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            mensaje = msg;
        }

        // A non-numeric id throws NumberFormatException here, before any notification is shown.
        int numeroId = Integer.parseInt(id_comercio);
        // The id is wrapped as a one-object JSON array, e.g. "42" becomes [{"id":42}], and posted
        // under "id".
        String nuevaid = "[{\"id\":" + id_comercio + "}]";
        String resultado = "";
        Map<String, String> postValores = new HashMap<>();
        postValores.put("id", nuevaid);

        bm = BitmapFactory.decodeResource(getResources(), R.drawable.back);

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(icono)
                .setLargeIcon(bm)
                .setContentTitle(getString(R.string.msg_notif_title))
                .setContentText(mensaje).setTicker(mensaje)
                .setAutoCancel(true);
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        try {
            JSONfunctions jFunctions = new JSONfunctions("http://backend.example/app/Categoria/fav/", postValores);
            Object objeto = jFunctions.getJSONfromURL();

            // Any reply that is not an array selects the Main fallback below.
            if (objeto instanceof JSONArray) {

                JSONArray jsonarray = (JSONArray) objeto;
                // An empty array leaves resultado as "", which also falls through to the Main
                // fallback.
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    id = jsonobject.getString("id");
                    name = jsonobject.getString("name");
                    phone = jsonobject.getString("tel");
                    email = jsonobject.getString("mail");
                    web = jsonobject.getString("web");
                    fb = jsonobject.getString("fb");
                    twitter = jsonobject.getString("twitter");
                    address = jsonobject.getString("address");
                    city = jsonobject.getString("city");
                    coordx = jsonobject.getString("coordx");
                    coordy = jsonobject.getString("coordy");
                    text1 = jsonobject.getString("text1");
                    text2 = jsonobject.getString("text2");
                    ticket = jsonobject.getString("ticket");
                    img = jsonobject.getString("img");
                    logo = jsonobject.getString("logo");
                    type = jsonobject.getString("type");

                    resultado = "OK";
                }
            } else {
                resultado = "ERROR";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultado = "ERROR";
        }

        PendingIntent contIntent;
        if (resultado.equals("OK")) {
            Intent notIntent = new Intent(this, Pantalla_detalle.class);
            notIntent.putExtra("id", id);
            notIntent.putExtra("name", name);
            notIntent.putExtra("tel", phone);
            notIntent.putExtra("city", city);
            notIntent.putExtra("fb", fb);
            notIntent.putExtra("twitter", twitter);
            notIntent.putExtra("mail", email);
            notIntent.putExtra("web", web);
            notIntent.putExtra("text1", text1);
            notIntent.putExtra("text2", text2);
            notIntent.putExtra("ticket", ticket);
            notIntent.putExtra("address", address);
            notIntent.putExtra("coordx", coordx);
            notIntent.putExtra("coordy", coordy);
            notIntent.putExtra("img", img);
            notIntent.putExtra("logo", logo);
            notIntent.putExtra("type", type);

            // Using the id as request code keeps pending intents for different ids apart, and
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier one with the same id.
            contIntent = PendingIntent.getActivity(this, numeroId, notIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent notIntent = new Intent(this, Main.class);
            // The fallback always uses request code 0, so every fallback notification shares one
            // pending intent.
            contIntent = PendingIntent.getActivity(this,
                    0, notIntent, 0);
        }

        mBuilder.setContentIntent(contIntent);
        // Posted under numeroId, replacing any shown notification with the same id.
        mNotificationManager.notify(numeroId, mBuilder.build());
    }

}
