/*
 * Runs JSONfunctions against a local HttpServer set as the HTTP proxy, so requests to api.example
 * reach it and are told apart by path. The one test expects a JSON array body to come back as a
 * JSONArray and an object body as a JSONObject. It also expects a posted map to arrive
 * form-encoded and decode back equal, the text RETRY for a reply that is too slow, and a String
 * once the server is stopped. The proxy properties are saved first and restored in finally.
 */
package com.elnozo.ofertasparati.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JSONfunctionsTest {

    @Test
    public void devuelveElJsonDeLaRespuestaOUnTexto() throws Exception {
        final Map<String, String> recibidos = new HashMap<>();
        // Holds back the /lento reply; it is counted down again in finally so that a failed
        // assertion doesn't leave that handler waiting 20 seconds.
        final CountDownLatch salir = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lista", ex -> responder(ex, "[{\"cp\":\"28001\"}]"));
        server.createContext("/error", ex -> responder(ex, "{\"ERROR\":\"5001\"}"));
        server.createContext("/post", ex -> {
            // The \A delimiter reads the whole body at once. For "ñ & =" to come back intact, the
            // client has to percent-encode '&' and '=', which would otherwise split the pair.
            for (String par : new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                String[] kv = par.split("=");
                recibidos.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            responder(ex, "[]");
        });
        server.createContext("/lento", ex -> {
            try {
                // RETRY is expected only if JSONfunctions stops waiting before this 20-second wait
                // ends.
                salir.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            responder(ex, "[]");
        });
        // A cached pool keeps the blocked /lento handler from holding the server's only thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Object lista = new JSONfunctions("http://api.example/lista").getJSONfromURL();
            assertEquals("28001", ((JSONArray) lista).getJSONObject(0).getString("cp"));
            Object error = new JSONfunctions("http://api.example/error", new HashMap<String, String>()).getJSONfromURL();
            assertEquals("5001", ((JSONObject) error).getString("ERROR"));

            Map<String, String> valores = new HashMap<>();
            valores.put("id", "ñ & =");
            valores.put("lat", "40.4");
            assertTrue(new JSONfunctions("http://api.example/post", valores).getJSONfromURL() instanceof JSONArray);
            assertEquals(valores, recibidos);

            assertEquals("RETRY", new JSONfunctions("http://api.example/lento").getJSONfromURL());
            salir.countDown();
            server.stop(0);
            assertTrue(new JSONfunctions("http://api.example/lista").getJSONfromURL() instanceof String);
        } finally {
            salir.countDown();
            server.stop(0);
            restaurar("http.proxyHost", host);
            restaurar("http.proxyPort", port);
        }
    }

    private static void responder(HttpExchange ex, String texto) throws IOException {
        byte[] cuerpo = texto.getBytes("UTF-8");
        ex.sendResponseHeaders(200, cuerpo.length);
        ex.getResponseBody().write(cuerpo);
        ex.close();
    }

    /**
     * A null saved value means the property was unset before, and System.setProperty rejects a
     * null value, so the property is cleared instead.
     */
    private static void restaurar(String clave, String valor) {
        if (valor == null)
            System.clearProperty(clave);
        else
            System.setProperty(clave, valor);
    }
}
