// Stand-in for the tracker monitoring server that the app talks to (its HTTP JSON API under
// /api/v1/, /api/v1.1/, /api/v1.3/, /api/v1.4/). JDK HttpServer + Gson, state in memory from a seed.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MonitoringServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    final Store store;
    private final Api api;
    private final Map<String, Integer> nextCodes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();

    private MonitoringServer(int port, Path seed) throws IOException {
        store = new Store(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api = new Api(store, this);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with state read from the seed file. */
    public static MonitoringServer start(int port, Path seed) throws IOException {
        MonitoringServer s = new MonitoringServer(port, seed);
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Base URL in the form the app keeps in its "server" preference. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- test hooks ----

    /**
     * The next request to path (e.g. "user/login", "monitoring/state") gets this code once. 1002,
     * 1003 and 1010 are put into the normal reply (state unchanged otherwise); any other code
     * replaces the reply with {code, message} ({result:"ERROR", code} for monitoring/state).
     */
    public synchronized void setNextCode(String path, int code) {
        nextCodes.put(path, code);
    }

    /** Adds a notification that user/login and monitoring/state send until the user asks not to see it again. */
    public synchronized void addLoginNotification(long id, String text) {
        store.notifications.put(id, text);
    }

    /** Parameters of every request received for path so far (query and body merged). */
    public synchronized List<Map<String, String>> requests(String path) {
        return new ArrayList<>(requests.getOrDefault(path, new ArrayList<>()));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = route(ex.getRequestURI().getRawPath());
            Params p = new Params();
            p.parse(ex.getRequestURI().getRawQuery());
            p.parse(bodyText(ex.getRequestBody()));
            JsonObject reply = null;
            if (path != null) {
                synchronized (this) {
                    requests.computeIfAbsent(path, k -> new ArrayList<>()).add(new LinkedHashMap<>(p.v));
                    Integer code = nextCodes.remove(path);
                    if (code != null && code != 1002 && code != 1003 && code != 1010) {
                        reply = path.equals("monitoring/state") ? Json.obj("result", "ERROR", "code", code)
                                : Json.obj("code", code, "message", "Ошибка " + code);
                    } else {
                        reply = api.call(path, p);
                        if (reply != null && code != null) reply.addProperty("code", code);
                    }
                }
            }
            byte[] out = reply == null ? "Not found".getBytes(StandardCharsets.UTF_8)
                    : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply == null ? "text/plain; charset=utf-8"
                    : "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** "/api/v1.3/monitoring/state" -> "monitoring/state": the two segments from user|monitoring. */
    static String route(String rawPath) {
        String[] seg = rawPath.split("/");
        for (int i = 0; i + 1 < seg.length; i++)
            if (seg[i].equals("user") || seg[i].equals("monitoring")) return seg[i] + "/" + seg[i + 1];
        return null;
    }

    /** Body bytes as UTF-8 when valid, else one char per byte (DataOutputStream.writeBytes). */
    private static String bodyText(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        byte[] b = buf.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    /** Request parameters: decoded values, plus raw ones for fields the app may send unencoded. */
    static class Params {
        final Map<String, String> v = new LinkedHashMap<>();
        final Map<String, String> raw = new HashMap<>();

        void parse(String s) throws UnsupportedEncodingException {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), val = eq < 0 ? "" : pair.substring(eq + 1);
                String key = decode(k);
                raw.put(key, val);
                v.put(key, decode(val));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        String get(String k) {
            return v.get(k);
        }

        String get(String k, String def) {
            String s = v.get(k);
            return s == null ? def : s;
        }

        int num(String k, int def) {
            try {
                return Integer.parseInt(v.get(k).trim());
            } catch (Exception e) {
                return def;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        MonitoringServer s = start(port, seed);
        System.out.println(s.getBaseUrl());
    }
}
