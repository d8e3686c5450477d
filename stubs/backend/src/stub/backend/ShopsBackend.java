/*
 * Stand-in for the shops' server (api/backend/deals-backend/catalog-host/offers-host .example), which
 * can't be had here. Requests arrive in proxy form through http.proxyHost/http.proxyPort and are answered
 * by path whatever the host. Every reply is computed from the data file /shops.json (on the classpath)
 * and the request: no canned replies. Device registrations are kept in memory.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

@SuppressWarnings("unchecked")
public class ShopsBackend {
    private static final String FILES = "/app/resources/img/files/";
    private static final double RADIO_KM = 30;

    private final HttpServer server;
    private final List<Map<String, Object>> comercios;
    private final List<Map<String, Object>> municipios;
    private final List<Map<String, String>> registros = new ArrayList<>();

    private ShopsBackend(HttpServer server) throws IOException {
        this.server = server;
        Map<String, Object> data;
        try (InputStream in = ShopsBackend.class.getResourceAsStream("/shops.json")) {
            data = (Map<String, Object>) new Json(new String(read(in), StandardCharsets.UTF_8)).value();
        }
        comercios = (List<Map<String, Object>>) data.get("comercios");
        municipios = (List<Map<String, Object>>) data.get("municipios");
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts. */
    public static ShopsBackend start(int port) {
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ShopsBackend b = new ShopsBackend(s);
            s.createContext("/", b::handle);
            s.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device registrations received so far (token, activado, latitud, longitud). */
    public List<Map<String, String>> registrations() {
        synchronized (registros) {
            return new ArrayList<>(registros);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
        Object reply;
        if (path.equals("/app/Categoria/ofertas/")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                if (c.containsKey("oferta") && enZona(c, p)) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("id", c.get("id"));
                    o.put("title", c.get("oferta"));
                    o.put("city", c.get("city"));
                    o.put("name", c.get("name"));
                    o.put("path", c.get("logo"));
                    o.put("coordx", c.get("coordx"));
                    o.put("coordy", c.get("coordy"));
                    l.add(o);
                }
            }
            reply = l;
        } else if (path.equals("/app/Categoria/get/")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                if (c.get("type").equals(p.get("id")) && enZona(c, p)) l.add(fila(c));
            }
            boolean zona = p.containsKey("rid") || p.containsKey("lat");
            reply = l.isEmpty() && zona ? error("5001") : l;
        } else if (path.equals("/app/Categoria/fav/")) {
            Set<String> ids = new HashSet<>();
            Matcher m = Pattern.compile("\"id\"\\s*:\\s*\"?(\\w+)").matcher(String.valueOf(p.get("id")));
            while (m.find()) ids.add(m.group(1));
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                if (ids.contains(c.get("id"))) l.add(fila(c));
            }
            reply = l;
        } else if (path.equals("/app/Cupon/get/")) {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                if (!c.get("ticket").equals(p.get("id")) || !c.containsKey("cupones")) continue;
                for (Map<String, Object> cu : (List<Map<String, Object>>) c.get("cupones")) {
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("ticket_id", c.get("ticket"));
                    o.put("user_id", c.get("user"));
                    o.put("title", cu.get("title"));
                    o.put("desc", cu.get("desc"));
                    o.put("from", cu.get("from"));
                    o.put("to", cu.get("to"));
                    o.put("img", "http://api.example" + FILES + c.get("id") + "/cupon/" + cu.get("img"));
                    l.add(o);
                }
            }
            reply = l;
        } else if (path.equals("/app/Device/getMunicipios/")) {
            reply = municipios;
        } else if (path.equals("/app/Device/registro/")) {
            String token = p.get("token");
            if (token == null || token.isEmpty()) {
                reply = error("token");
            } else {
                Set<String> tokens = new HashSet<>();
                synchronized (registros) {
                    registros.add(p);
                    for (Map<String, String> r : registros) tokens.add(r.get("token"));
                }
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("registrado", "1");
                o.put("dispositivos", String.valueOf(tokens.size()));
                reply = o;
            }
        } else if (path.equals("/app/Categoria/buscar/")) {
            Object ciudad = null;
            for (Map<String, Object> m : municipios) {
                if (m.get("cp").equals(p.get("id"))) ciudad = m.get("name");
            }
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                if (c.get("city").equals(ciudad) && ("0".equals(p.get("cat")) || c.get("type").equals(p.get("cat")))) {
                    l.add(fila(c));
                }
            }
            reply = l.isEmpty() ? error("5001") : l;
        } else if (path.equals("/app/Categoria/texto/")) {
            String t = String.valueOf(p.get("text")).toLowerCase();
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> c : comercios) {
                String s = (c.get("name") + "\n" + c.get("text1") + "\n" + c.get("text2")).toLowerCase();
                if (s.contains(t)) l.add(fila(c));
            }
            reply = l;
        } else if (path.startsWith(FILES)) {
            String id = path.substring(FILES.length()).split("/")[0];
            for (Map<String, Object> c : comercios) {
                if (c.get("id").equals(id)) {
                    send(ex, 200, "image/png", png(Integer.parseInt((String) c.get("type")) / 100));
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/app/comercios/")) {
            StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Comercios</title></head>"
                    + "<body><h1>Comercios</h1><ul>");
            for (Map<String, Object> c : comercios) {
                h.append("<li><b>").append(c.get("name")).append("</b>, ").append(c.get("city"))
                        .append(" - ").append(c.get("address")).append("</li>");
            }
            send(ex, 200, "text/html; charset=utf-8", h.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder b = new StringBuilder();
        write(b, reply);
        send(ex, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** rid: the business's cp starts with it; lat/lng: within RADIO_KM; neither: everywhere. */
    private static boolean enZona(Map<String, Object> c, Map<String, String> p) {
        if (p.containsKey("rid")) return ((String) c.get("cp")).startsWith(p.get("rid"));
        if (!p.containsKey("lat") || !p.containsKey("lng")) return true;
        double la1 = Math.toRadians(Double.parseDouble(p.get("lat")));
        double la2 = Math.toRadians(Double.parseDouble((String) c.get("coordx")));
        double dlo = Math.toRadians(Double.parseDouble((String) c.get("coordy")) - Double.parseDouble(p.get("lng")));
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a)) <= RADIO_KM;
    }

    /** A business as the lists read it: every field of the data but its coupons. */
    private static Map<String, Object> fila(Map<String, Object> c) {
        Map<String, Object> f = new LinkedHashMap<>(c);
        f.remove("cupones");
        return f;
    }

    private static Map<String, Object> error(String code) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("ERROR", code);
        return e;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A 32x32 PNG of one colour derived from the category number. */
    private static byte[] png(int cat) throws IOException {
        int n = 32, rgb[] = {(cat * 70) % 256, (60 + cat * 130) % 256, (120 + cat * 200) % 256};
        byte[] raw = new byte[n * (1 + 3 * n)];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < 3 * n; x++) raw[y * (1 + 3 * n) + 1 + x] = (byte) rgb[x % 3];
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(n);
        h.writeInt(n);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            for (Object o : (List<Object>) v) {
                if (b.charAt(b.length() - 1) != '[') b.append(',');
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else {
            b.append(v);
        }
    }

    /** Just enough JSON for the data file: objects, arrays, strings and integers. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (next('}')) return m;
                do {
                    skip();
                    String k = string();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (next(']')) return l;
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return string();
            int st = i;
            while (i < s.length() && "-0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return Long.valueOf(s.substring(st, i));
        }

        /** Steps over the opening bracket; true (and past it) when the closing one follows. */
        private boolean next(char close) {
            i++;
            skip();
            if (s.charAt(i) != close) return false;
            i++;
            return true;
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if (c == 'n') {
                        c = '\n';
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
