/*
 * Stand-in for the services the Security app talks to, which cannot be had here: the app's own HTTP API server
 * (ServerHelper paths), its signal TCP server (network/SignalClient), the FCM push relay (FCMSender) and the
 * Google Drive REST subset the app's Drive client uses. One small working program: JDK HTTP server, sockets, Gson.
 * State is kept in memory; Drive files and pushed images go to a data folder.
 */
package com.galdarix.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/** Entry point and the app's HTTP API; Drive paths go to {@link Drive}, sessions live in {@link SignalServer}. */
public final class StubServer {
    static final Gson GSON = new Gson();

    /** A refused request: HTTP code and plain-text reason. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Store store = new Store();
    private final Path dataDir;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(StubServer::daemon);
    private final SignalServer signal;
    private final Drive drive;
    /** When set, every API request answers ResponseMaintenance with this link. */
    public volatile String maintenanceLink;
    /** A user/login whose RequestLogin.versionCode is lower answers ResponseNeedUpdate. */
    public volatile int minVersionCode;

    private StubServer(int httpPort, int signalPort, Path dataDir, long heartbeatMs) throws IOException {
        this.dataDir = Files.createDirectories(dataDir);
        http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        signal = new SignalServer(store, signalPort, heartbeatMs);
        drive = new Drive(Files.createDirectories(dataDir.resolve("drive")), store);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on httpPort (0 = a free port, and a free signal port; else the signal port is httpPort + 1), heartbeat 5 s. */
    public static StubServer start(int httpPort, Path dataDir) throws IOException {
        return start(httpPort, httpPort == 0 ? 0 : httpPort + 1, dataDir, 5000);
    }

    public static StubServer start(int httpPort, int signalPort, Path dataDir, long heartbeatMs) throws IOException {
        return new StubServer(httpPort, signalPort, dataDir, heartbeatMs);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int signalPort() {
        return signal.port();
    }

    public String baseUrl() {
        return "http://localhost:" + httpPort() + "/";
    }

    /**
     * Arguments: [httpPort (8090)] [dataDir (a temp dir)] [heartbeatMs (5000)]; the signal port is httpPort + 1.
     * Options anywhere among them: --maintenance=link, --min-version=versionCode.
     */
    public static void main(String[] all) throws IOException {
        List<String> args = new ArrayList<>();
        String maintenance = null;
        int minVersion = 0;
        for (String a : all) {
            if (a.startsWith("--maintenance="))
                maintenance = a.substring("--maintenance=".length());
            else if (a.startsWith("--min-version="))
                minVersion = Integer.parseInt(a.substring("--min-version=".length()));
            else
                args.add(a);
        }
        int port = args.size() > 0 ? Integer.parseInt(args.get(0)) : 8090;
        Path dir = args.size() > 1 ? Path.of(args.get(1)) : Files.createTempDirectory("stubserver");
        StubServer s = start(port, port + 1, dir, args.size() > 2 ? Long.parseLong(args.get(2)) : 5000);
        s.maintenanceLink = maintenance;
        s.minVersionCode = minVersion;
        System.out.println("Stub server: HTTP API and Drive on " + s.baseUrl() + ", signal TCP on port " + s.signalPort()
                + ", data in " + dir.toAbsolutePath());
    }

    private void exchange(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost:" + httpPort() : host;
            if (!drive.handle(ex, path, "http://" + host + "/"))
                api(ex, path, host.replaceFirst(":\\d+$", "").replaceAll("[\\[\\]]", ""));
        } catch (Exception e) {
            try {
                if (ex.getResponseCode() == -1)
                    text(ex, e instanceof Fail f ? f.code : 500, e instanceof Fail ? e.getMessage() : e.toString());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, String host) throws IOException {
        byte[] body = body(ex);
        JsonObject r = path.equals("push/upload-image") || body.length == 0
                ? new JsonObject() : parse(new String(body, StandardCharsets.UTF_8));
        if (maintenanceLink != null) {
            reply(ex, "ResponseMaintenance", obj("link", maintenanceLink));
            return;
        }
        if (path.equals("user/login")) {
            login(ex, r, host);
            return;
        }
        Store.Login l = store.token(bearer(ex));
        if (l == null)
            throw new Fail(401, "Unknown or missing token");
        Store.Device me = store.device(l);
        JsonObject data = new JsonObject();
        String name = "Response";
        switch (path) {
            case "device/role" -> {
                int mode = (int) lng(r, "mode", 0);
                signal.role(me, mode);
                data = obj("mode", mode);
                name = "ResponseUpdateCameraRole";
            }
            case "device/name" -> {
                Store.Device d = owned(store.find(l.uid, str(r, "deviceId")), l);
                String n = str(r, "name");
                synchronized (store) {
                    d.name = n;
                }
                signal.announce(d);
                data = obj("result", 0, "name", n);
                name = "ResponseUpdateCameraName";
            }
            case "device/del" -> {
                Store.Device d = owned(store.find(l.uid, str(r, "deviceId")), l);
                Set<String> seen = store.audience(d);
                synchronized (store) {
                    store.devices.remove(d);
                }
                signal.logout(d, -1, seen, me.sessionId); // role -1: the camera is gone, not just offline
                data = obj("deviceId", d.deviceId);
                name = "ResponseDelCamera";
            }
            case "device/share", "device/pick" -> {
                Store.Device d = owned(store.byId(lng(r, "deviceDbId", -1)), l);
                boolean pick = path.equals("device/pick");
                JsonObject t = pick ? r.getAsJsonObject("trustUser") : r;
                // other accounts with that email, one per provider; recorded only when there is exactly one
                JsonArray emails = new JsonArray();
                for (Store.User u : store.byEmail(String.valueOf(str(t, "email"))))
                    if (!u.uid.equals(l.uid) && (!pick || u.provider.equals(str(t, "providerId"))))
                        emails.add(obj("email", u.email, "providerId", u.provider));
                if (emails.size() == 1) {
                    Store.Trust n = GSON.fromJson(emails.get(0), Store.Trust.class);
                    synchronized (store) {
                        d.trustEmails.removeIf(x -> x.email.equalsIgnoreCase(n.email) && x.providerId.equals(n.providerId));
                        d.trustEmails.add(n);
                    }
                    signal.announce(d);
                }
                data = obj("emails", emails);
                name = "ResponseShareCamera";
            }
            case "device/sharedel" -> {
                Store.Device d = owned(store.byId(lng(r, "deviceDbId", -1)), l);
                JsonObject t = r.getAsJsonObject("trustUser");
                Set<String> gone = store.audience(d);
                synchronized (store) {
                    d.trustEmails.removeIf(x -> x.email.equalsIgnoreCase(str(t, "email")) && x.providerId.equals(str(t, "providerId")));
                }
                gone.removeAll(store.audience(d));
                signal.logout(d, -1, gone, 0);
                data = obj("trustUser", t);
                name = "ResponseDelShareUser";
            }
            case "event/metadata/add" -> {
                synchronized (store) {
                    store.metadata.put(String.valueOf(str(r, "fileId")), r);
                }
            }
            case "event/metadata/bulk", "event/metadata/delete" -> {
                boolean bulk = path.endsWith("bulk");
                JsonArray list = new JsonArray();
                synchronized (store) {
                    for (JsonElement id : r.has("fileIds") ? r.getAsJsonArray("fileIds") : new JsonArray()) {
                        JsonObject m = bulk ? store.metadata.get(id.getAsString()) : store.metadata.remove(id.getAsString());
                        if (m != null)
                            list.add(m);
                    }
                }
                if (bulk) {
                    data = obj("metadataList", list);
                    name = "ResponseGetEventMetadataBulk";
                }
            }
            case "push/upload-image" -> {
                Path img = Files.createDirectories(dataDir.resolve("images").resolve(Long.toString(me.id)))
                        .resolve(System.currentTimeMillis() + ".webp");
                Files.write(img, body);
            }
            case "push/upload-completed-data" -> { }
            case "push/send" -> signal.push(str(r, "target"), (int) lng(r, "protocol", 0), str(r, "data"));
            default -> throw new Fail(404, "Unknown path " + path);
        }
        reply(ex, name, data);
    }

    private static Store.Device owned(Store.Device d, Store.Login l) {
        if (d == null || !d.userId.equals(l.uid))
            throw new Fail(404, "No such device");
        return d;
    }

    /** user/login: reads the stand-in Firebase ID token "stub.<base64url JSON {uid, email, name, provider}>". */
    private void login(HttpExchange ex, JsonObject r, String host) throws IOException {
        if (lng(r, "versionCode", 0) < minVersionCode) {
            reply(ex, "ResponseNeedUpdate", new JsonObject());
            return;
        }
        String token = String.valueOf(str(r, "token"));
        JsonObject id;
        try {
            id = parse(new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            id = null;
        }
        // The token is never verified: any string starting with stub. whose base64url JSON carries
        // a uid is accepted. A real Firebase ID token is a signed JWT whose signature, issuer,
        // audience and expiry are checked.
        if (!token.startsWith("stub.") || id == null || str(id, "uid") == null || str(r, "deviceId") == null)
            throw new Fail(401, "Invalid ID token");
        String provider = str(id, "provider");
        Store.Login l = store.login(str(id, "uid"), str(id, "email"), str(id, "name"), provider == null ? "password" : provider, r);
        Store.User u;
        synchronized (store) {
            u = store.users.get(l.uid);
        }
        JsonObject user = obj("userId", u.uid, "token", l.token, "name", u.name, "email", u.email, "isPremium", false,
                "signalConf", obj("ip", host, "port", signal.port()),
                "turnConf", obj("urls", List.of("stun:" + host + ":3478"), "username", u.uid, "credential", l.token));
        reply(ex, "ResponseLogin", obj("result", 0, "useSignal", true, "key", Base64.getEncoder().encodeToString(u.key), "userInfo", user));
    }

    private static void reply(HttpExchange ex, String name, JsonObject data) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", obj("response", name, "data", data).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object from key, value pairs. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    }

    static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static JsonElement get(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = get(o, k);
        return e == null ? null : e.getAsString();
    }

    static long lng(JsonObject o, String k, long def) {
        JsonElement e = get(o, k);
        return e == null ? def : e.getAsLong();
    }

    static double dbl(JsonObject o, String k, double def) {
        JsonElement e = get(o, k);
        return e == null ? def : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String k, boolean def) {
        JsonElement e = get(o, k);
        return e == null ? def : e.getAsBoolean();
    }

    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String p : q == null ? new String[0] : q.split("&")) {
            String[] kv = p.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The request body, un-gzipped when the client compressed it (the Google API client does). */
    static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }

    static void text(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=UTF-8", msg.getBytes(StandardCharsets.UTF_8));
    }
}
