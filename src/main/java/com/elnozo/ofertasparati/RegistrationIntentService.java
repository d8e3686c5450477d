package com.elnozo.ofertasparati;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.elnozo.ofertasparati.Utils.JSONfunctions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Obtiene el token de GCM y lo envía al servidor con el estado de las notificaciones y las
 * coordenadas; guarda en las preferencias "gcm" si el envío salió bien.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences gcm_pref = getSharedPreferences("gcm", MODE_PRIVATE);
        boolean enviado;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            Map<String, String> postValores = new HashMap<>();
            postValores.put("token", token);
            postValores.put("activado", intent.getStringExtra("activado"));
            postValores.put("latitud", texto(intent.getStringExtra("latitud")));
            postValores.put("longitud", texto(intent.getStringExtra("longitud")));

            Object objeto = new JSONfunctions("http://backend.example/app/Device/registro/", postValores).getJSONfromURL();
            enviado = objeto instanceof JSONObject && !((JSONObject) objeto).has("ERROR");
        } catch (IOException e) {
            e.printStackTrace();
            enviado = false;
        }
        gcm_pref.edit().putBoolean(Main.SENT_TOKEN_TO_SERVER, enviado).apply();
    }

    // las coordenadas pueden llegar a null si aún no hay ubicación
    private String texto(String valor) {
        return valor == null ? "" : valor;
    }
}
