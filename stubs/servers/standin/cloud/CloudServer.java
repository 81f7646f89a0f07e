/*
 * Stand-in for the cloud API the app calls; an HTTP server on loopback doing the real work in
 * memory. Every reply is the app's JSON envelope {"status":{"code","msg"},"resultBodyObject"},
 * sent with HTTP 200; a non-zero status.code reaches the app's onError(code, msg).
 */
package standin.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mibetro.key.MibetroKeyUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudServer {

    /** A parsed request: path, body (JSON or form fields; empty when there is no body), headers. */
    public record Request(String method, String path, JSONObject body, Headers headers) {}

    /** Handles one route; returns the resultBodyObject or throws ApiError. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** An API-level failure, sent as {"status":{"code":code,"msg":msg}}. */
    public static class ApiError extends RuntimeException {
        public final int code;
        /** Sent as resultBodyObject when not null. */
        public final Object result;

        public ApiError(int code, String msg) {
            this(code, msg, null);
        }

        public ApiError(int code, String msg, Object result) {
            super(msg);
            this.code = code;
            this.result = result;
        }
    }

    public static final int SIGNATURE_ERROR = 500001;
    public static final int TOKEN_INVALID = 500002;
    public static final String CONF_PATH = "/conf/config.xml";

    private record Route(boolean needsToken, Handler handler) {}

    /** Issued tokens -> account info. */
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    /** Accounts by userID, verify codes by "purpose:account", known Xiaomi / Facebook access tokens
     *  -> their ids (see AccountRoutes). */
    public final Map<Long, JSONObject> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    public final Map<String, Long> xiaomiTokens = new ConcurrentHashMap<>();
    public final Map<String, String> facebookTokens = new ConcurrentHashMap<>();
    /** Paths whose handlers check their own "sig" (signed over other fields than token+uuid+channel). */
    public final Set<String> ownSignaturePaths = ConcurrentHashMap.newKeySet();
    /** Paths an account pending deletion may still call; others answer 5003001 with its deleteTime. */
    public final Set<String> closingAccountPaths = ConcurrentHashMap.newKeySet();
    /** Added to the server clock in getTs replies, so a test can check the app's stored offset. */
    public volatile long clockSkewMs = 0;
    /** Files served as they are (any method) at their path, such as parking clips (ParkRoutes). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The file served at /conf/config.xml (404 when it does not exist). */
    public volatile Path configFile = Paths.get("src/main/assets/default_config.xml");
    /** The settings routes' state (app release, adverts, OAuth codes; see SettingsRoutes). */
    public SettingsRoutes settings;
    /** The smart mirrors made and their firmware (see MirrorRoutes). */
    public MirrorRoutes mirrors;
    /** The device routes (firmware catalogue, reported status). */
    public DeviceRoutes devices;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    final HttpServer http;
    private final ExecutorService pool;

    private CloudServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::dispatch);
        route("/baseServiceApi/V2/getTs", req -> System.currentTimeMillis() + clockSkewMs);
        route("/accountApi/V2/getConfFileUrl", req -> url() + CONF_PATH);
        closingAccountPaths.add("/userDataSecurityApi/closeAccountCancel");
        closingAccountPaths.add("/accountApi/V3/userLogOut");
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static CloudServer start(int port) throws IOException {
        CloudServer s = new CloudServer(port);
        AccountRoutes.install(s);
        CarRoutes.install(s);
        s.settings = SettingsRoutes.install(s);
        HomeRoutes.install(s);
        VehicleRoutes.install(s);
        ParkRoutes.install(s);
        NotifyRoutes.install(s);
        s.devices = DeviceRoutes.install(s);
        s.mirrors = MirrorRoutes.install(s);
        MirrorMapRoutes.install(s);
        MirrorTripRoutes.install(s);
        FeedRoutes.install(s);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Adds (or replaces) a route that takes an optional token. */
    public void route(String path, Handler h) {
        route(path, false, h);
    }

    /** Adds (or replaces) a route; when needsToken is true a missing token is refused too. */
    public void route(String path, boolean needsToken, Handler h) {
        routes.put(path, new Route(needsToken, h));
    }

    /** Serves the paths under prefix with a plain handler (files, pages, uploads), outside the API envelope. */
    public void serve(String prefix, com.sun.net.httpserver.HttpHandler h) {
        http.createContext(prefix, h);
    }

    /** The handler of a route, or null; lets a route class hand on the requests it does not take. */
    public Handler handler(String path) {
        Route route = routes.get(path);
        return route == null ? null : route.handler();
    }

    /** Makes a random token for the account and remembers it. */
    public String issueToken(JSONObject account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals(CONF_PATH)) {
                serveConfig(ex, method, path);
                return;
            }
            byte[] file = files.get(path);
            if (file != null) {
                send(ex, 200, "application/octet-stream", file);
                log(method, path, "200 " + file.length + " bytes");
                return;
            }
            Route route = routes.get(path);
            // A route ending in "/" takes the rest of the path as its argument.
            route = route != null ? route : routes.get(path.substring(0, path.lastIndexOf('/') + 1));
            if (route == null) {
                send(ex, 404, "text/plain", "no such route".getBytes(StandardCharsets.UTF_8));
                log(method, path, "404 no such route");
                return;
            }
            JSONObject body = parseBody(ex);
            JSONObject status = new JSONObject(true);
            JSONObject reply = new JSONObject(true);
            try {
                check(path, body, route.needsToken(), ownSignaturePaths.contains(path));
                Object result = route.handler().handle(new Request(method, path, body, ex.getRequestHeaders()));
                status.put("code", 0);
                status.put("msg", "ok");
                reply.put("status", status);
                reply.put("resultBodyObject", result);
            } catch (ApiError e) {
                status.put("code", e.code);
                status.put("msg", e.getMessage());
                reply.put("status", status);
                if (e.result != null) {
                    reply.put("resultBodyObject", e.result);
                }
            }
            send(ex, 200, "application/json;charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
            log(method, path, status.get("code") + " " + status.get("msg"));
        } catch (Exception e) {
            log(method, path, "500 " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Checks done for every route before its handler: signature, then token. */
    private void check(String path, JSONObject body, boolean needsToken, boolean ownSignature) {
        String token = body.getString("token");
        if (body.containsKey("sig") && !ownSignature) {
            String content = token + body.getString("uuid") + body.get("channel");
            String expected = new MibetroKeyUtils().a(body.getLongValue("channel"), body.getLong("ts"), content);
            if (!expected.equals(body.getString("sig"))) {
                throw new ApiError(SIGNATURE_ERROR, "signature error");
            }
        }
        if (token != null ? !tokens.containsKey(token) : needsToken) {
            throw new ApiError(TOKEN_INVALID, "token invalid");
        }
        Object deleteTime = token == null ? null : tokens.get(token).get("deleteTime");
        if (deleteTime != null && !closingAccountPaths.contains(path)) {
            throw new ApiError(AccountRoutes.DELETION_IN_PROGRESS, "account is being closed", deleteTime);
        }
    }

    private void serveConfig(HttpExchange ex, String method, String path) throws IOException {
        Path file = configFile;
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            log(method, path, "404 " + file + " missing");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        send(ex, 200, "application/xml", bytes);
        log(method, path, "200 " + bytes.length + " bytes");
    }

    /** JSON object bodies are parsed as JSON, multipart ones by SettingsRoutes.multipart; anything else as form fields (a=b&c=d). */
    private static JSONObject parseBody(HttpExchange ex) throws IOException {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            return SettingsRoutes.multipart(bytes, type);
        }
        String text = new String(bytes, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JSONObject();
        }
        if (text.startsWith("{")) {
            return JSON.parseObject(text);
        }
        JSONObject form = new JSONObject();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String method, String path, String outcome) {
        System.out.println("[cloud] " + method + " " + path + " -> " + outcome);
    }
}
