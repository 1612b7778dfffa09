package stubserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own HTTP server (the API that JoyCommClient calls). It is a small working
 * replacement on loopback: the JDK's HttpServer bound to 127.0.0.1 on a free port (or the port in
 * the system property "stubserver.port"). Each area keeps its own state and computes its answers
 * from the requests.
 * <p>
 * Areas: every class named in {@link #AREAS} that is on the class path has a
 * {@code public static void register(StubServer server)} that creates that area's state and
 * registers its handlers with {@link #on(String, Handler)} (keeping its state with {@link #keep}), e.g.
 * {@code server.on("/user/info", p -> StubServer.ok(...))}. The path is the request path without
 * query (the part after the base URL). A handler gets the request's parameters (query string and
 * form-encoded body, merged) and returns the reply body. A path may be registered only once.
 * A path that ends with "/" matches every path under it; {@code p.get("_path")} gives the full one.
 * <p>
 * Replies: {@code {"code": "<4-char area prefix><2-char outcome>", "message": ..., "data": ...}}.
 * The outcome "00" is success; the app's parsers read {@code code.substring(4, 6)}. Build them
 * with {@link #ok(Object)} and {@link #fail(String, String)}. A handler that throws answers 500.
 * <p>
 * Base URL: {@link #start()} returns {@code http://127.0.0.1:<port>} and puts it in the system
 * property "smart.server.url", the setting that the app's ServerConfig reads.
 */
public class StubServer {

    /** The areas, each registered if its class is present. */
    static final String[] AREAS = {"stubserver.AppApi", "stubserver.ProfileApi", "stubserver.EduApi", "stubserver.NewsApi"};

    /** The app's setting for the server's base URL. */
    public static final String URL_PROPERTY = "smart.server.url";

    /** Prefix of every reply code; the app ignores it. */
    static final String PREFIX = "1000";

    public interface Handler {
        String handle(Map<String, String> params) throws Exception;
    }

    /** A handler that answers raw bytes (e.g. a file download). */
    public interface RawHandler {
        byte[] handle(Map<String, String> params) throws Exception;
    }

    private final Map<String, RawHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer() {
        for (String area : AREAS) {
            try {
                Class.forName(area).getMethod("register", StubServer.class).invoke(null, this);
            } catch (ClassNotFoundException absent) {
                // that area is not written yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(area, e);
            }
        }
    }

    /** Keeps an area's state, so that other areas and tests can reach it with {@link #area}. */
    public <T> T keep(Class<T> type, T state) {
        areas.put(type, state);
        return state;
    }

    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    public void on(String path, Handler handler) {
        onRaw(path, p -> handler.handle(p).getBytes(StandardCharsets.UTF_8));
    }

    public void onRaw(String path, RawHandler handler) {
        if (handlers.putIfAbsent(path, handler) != null) {
            throw new IllegalStateException("path registered twice: " + path);
        }
    }

    public static String ok(Object data) {
        return reply("00", "ok", data);
    }

    public static String fail(String outcome, String message) {
        return reply(outcome, message, null);
    }

    public static String reply(String outcome, String message, Object data) {
        JSONObject json = new JSONObject();
        json.put("code", PREFIX + outcome);
        json.put("message", message);
        json.put("data", data);
        return json.toJSONString();
    }

    /** Starts on 127.0.0.1 and returns the base URL, which it also puts in "smart.server.url". */
    public synchronized String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubserver.port", 0)), 0);
        http.createContext("/", this::serve);
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty(URL_PROPERTY, url);
        return url;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        RawHandler handler = handlers.get(path);
        for (int cut = path.lastIndexOf('/'); handler == null && cut >= 0; cut = path.lastIndexOf('/', cut - 1)) {
            handler = handlers.get(path.substring(0, cut + 1));
        }
        int status = 200;
        byte[] body;
        if (handler == null) {
            status = 404;
            body = ("no handler for " + path).getBytes(StandardCharsets.UTF_8);
        } else {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            params.put("_path", path);
            try {
                body = handler.handle(params);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Runs the server alone until killed, printing its base URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new StubServer().start());
    }
}
