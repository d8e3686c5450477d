package com.elnozo.ofertasparati.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class JSONfunctions {

    private String url;
    private Map<String, String> postValores;

    /** Petición GET. */
    public JSONfunctions(String url) {
        this(url, null);
    }

    /** Petición POST con los valores codificados como formulario en UTF-8. */
    public JSONfunctions(String url, Map<String, String> postValores) {
        this.url = url;
        this.postValores = postValores;
    }

    /**
     * Devuelve un JSONArray o un JSONObject (p. ej. {"ERROR":"5001"}) si la respuesta lo es; si no,
     * un String: "RETRY" cuando se agota el tiempo, el texto recibido o el error. Nunca null.
     */
    public Object getJSONfromURL() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (postValores != null) {
                StringBuilder datos = new StringBuilder();
                for (Map.Entry<String, String> valor : postValores.entrySet()) {
                    if (datos.length() > 0)
                        datos.append('&');
                    datos.append(URLEncoder.encode(valor.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(valor.getValue(), "UTF-8"));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(datos.toString().getBytes("UTF-8"));
                out.close();
            }
            // Como el cliente HTTP antiguo, se lee el cuerpo también en las respuestas de error.
            conn.getResponseCode();
            InputStream in = conn.getErrorStream();
            if (in == null)
                in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder texto = new StringBuilder();
            String linea;
            while ((linea = reader.readLine()) != null)
                texto.append(linea).append('\n');
            reader.close();
            try {
                Object valor = new JSONTokener(texto.toString()).nextValue();
                if (valor instanceof JSONArray || valor instanceof JSONObject)
                    return valor;
            } catch (JSONException e) {
                // no es JSON: se devuelve el texto
            }
            return texto.toString();
        } catch (SocketTimeoutException e) {
            return "RETRY";
        } catch (IOException e) {
            return "ERROR " + e;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
