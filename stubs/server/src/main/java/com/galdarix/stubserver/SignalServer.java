/*
 * Stand-in for the app's signal TCP server and the delivery side of its FCM push relay (part of the stub server, see
 * StubServer): little-endian frames, heartbeats, AES/CBC + Deflater packets, Join, relay by target session or to the
 * device's audience, device state, FRAME_DATA relay.
 */
package com.galdarix.stubserver;

import static com.galdarix.stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SignalServer {
    static final int HEARTBEAT = 1, ENC_MESSAGE = 3, FRAME_DATA = 4;
    // SignalProtocol ordinals used here
    static final int JOIN = 0, LOGIN_DEVICE = 1, LOGOUT_DEVICE = 2, CAMERA_OPEN = 3, FUNC = 4, UPDATE_CAMERA_ROLE = 20;

    private final Store store;
    private final ServerSocket server;
    private final long heartbeatMs;
    private final ExecutorService threads = Executors.newCachedThreadPool(StubServer::daemon);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(StubServer::daemon);
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextSession = new AtomicLong(1000 + Store.RANDOM.nextInt(9000));

    /** A connection; user and device are known once it has joined (the user may be known earlier from its key). */
    final class Session {
        final long id = nextSession.getAndIncrement();
        final Socket socket;
        Store.User user;
        Store.Device device;

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(byte[] frame) {
            try {
                socket.getOutputStream().write(frame);
            } catch (IOException e) {
                close(socket);
            }
        }

        void send(int protocol, long clientId, String json) {
            byte[] enc = seal(json, user.key);
            write(le(24 + enc.length).putInt(20 + enc.length).putInt(ENC_MESSAGE).putInt(protocol).putLong(clientId)
                    .putInt(enc.length).put(enc).array());
        }
    }

    SignalServer(Store store, int port, long heartbeatMs) throws IOException {
        this.store = store;
        this.heartbeatMs = heartbeatMs;
        server = new ServerSocket(port);
        threads.execute(() -> {
            while (!server.isClosed())
                try {
                    Socket s = server.accept();
                    threads.execute(() -> serve(s));
                } catch (IOException ignored) {
                }
        });
        byte[] beat = le(8).putInt(4).putInt(HEARTBEAT).array();
        timer.scheduleAtFixedRate(() -> sessions.values().forEach(s -> s.write(beat)), heartbeatMs, heartbeatMs, TimeUnit.MILLISECONDS);
    }

    int port() {
        return server.getLocalPort();
    }

    private void serve(Socket socket) {
        Session s = new Session(socket);
        sessions.put(s.id, s);
        try (socket) {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout((int) Math.max(15000, 3 * heartbeatMs)); // clients answer every heartbeat
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                int len = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (len < 4 || len > 1_000_000)
                    break;
                byte[] body = new byte[len];
                in.readFully(body);
                if (!packet(s, body))
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            closed(s);
        }
    }

    /** Handles one frame body; false drops the connection. */
    private boolean packet(Session s, byte[] body) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int type = b.getInt();
        if (type == HEARTBEAT)
            return true;
        if (type == FRAME_DATA) {
            byte[] frame = le(4 + body.length).putInt(body.length).put(body).array();
            audience(s.device, s.id).forEach(t -> t.write(frame));
            return s.device != null;
        }
        if (type != ENC_MESSAGE)
            return false;
        int protocol = b.getInt();
        long clientId = b.getLong();
        int n = b.getInt();
        String json = null;
        JsonObject o = null;
        List<Store.User> keys = new ArrayList<>();
        synchronized (store) {
            keys.addAll(s.user != null ? List.of(s.user) : store.users.values());
        }
        // before Join the sender is unknown: the key that opens the packet names the account (a wrong key
        // rarely survives padding and inflation; the JSON must parse too)
        for (Store.User u : keys)
            try {
                json = open(body, 20, n, u.key);
                o = json.isEmpty() ? new JsonObject() : parse(json);
                s.user = u;
                break;
            } catch (Exception ignored) {
            }
        if (o == null)
            return false;
        if (s.device == null || (protocol == JOIN && clientId == 0))
            return protocol == JOIN && join(s, o);
        Store.Device d = s.device;
        synchronized (store) {
            if (protocol == FUNC)
                func(d, (int) lng(o, "type", -1), str(o, "value"));
            else if (protocol == CAMERA_OPEN)
                d.camOpened = bool(o, "camOpened", d.camOpened);
        }
        if (protocol == UPDATE_CAMERA_ROLE)
            role(d, (int) lng(o, "mode", d.role)); // not relayed: peers would take {mode} as their own role
        else
            relay(s, protocol, clientId, json);
        return true;
    }

    private boolean join(Session s, JsonObject r) {
        Store.Login l = store.token(str(r, "token"));
        List<JsonObject> pending;
        Store.Device d;
        String reply;
        synchronized (store) {
            if (l == null || (s.user != null && !s.user.uid.equals(l.uid)))
                return false;
            s.user = store.users.get(l.uid);
            d = store.device(l);
            d.camOpened = bool(r, "camOpened", d.camOpened);
            d.role = (int) lng(r, "role", d.role);
            d.zoom = (float) dbl(r, "zoom", d.zoom);
            d.lowLight = (int) lng(r, "lowLight", d.lowLight);
            d.battery = (int) lng(r, "battery", d.battery);
            d.frontFace = bool(r, "frontFace", d.frontFace);
            d.audio = bool(r, "audio", d.audio);
            d.sensitivity = (int) lng(r, "sensitivity", d.sensitivity);
            d.notify = bool(r, "notify", d.notify);
            d.moveDetect = bool(r, "moveDetect", d.moveDetect);
            d.sessionId = s.id;
            s.device = d;
            reply = obj("result", 0, "sessionId", s.id, "devices", store.visible(l.uid)).toString();
            pending = store.pending.remove(d.firebaseId);
        }
        s.send(JOIN, 0, reply);
        announce(d);
        for (JsonObject p : pending == null ? List.<JsonObject>of() : pending)
            s.send((int) lng(p, "protocol", 0), 0, str(p, "data"));
        return true;
    }

    private void closed(Session s) {
        sessions.remove(s.id);
        Store.Device d = s.device;
        synchronized (store) {
            if (d == null || d.sessionId != s.id || !store.devices.contains(d))
                return;
            d.sessionId = 0;
        }
        logout(d, d.role, store.audience(d), 0);
    }

    /** Keeps a Func value (FuncType ordinal) as device state; Siren and ViewerCount have none. */
    private static void func(Store.Device d, int type, String v) {
        try {
            switch (type) {
                case 0 -> d.zoom = Float.parseFloat(v);
                case 1 -> d.light = Boolean.parseBoolean(v);
                case 2 -> d.lowLight = Integer.parseInt(v);
                case 4 -> d.frontFace = Boolean.parseBoolean(v);
                case 5 -> d.audio = Boolean.parseBoolean(v);
                case 6 -> d.notify = Boolean.parseBoolean(v);
                case 8 -> d.sensitivity = Integer.parseInt(v);
                case 9 -> d.moveDetect = Boolean.parseBoolean(v);
                case 10 -> d.battery = Integer.parseInt(v);
                default -> { }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** clientId 0: the device's audience; else that session, if the two may talk (same user or a share). */
    private void relay(Session s, int protocol, long clientId, String json) {
        Session t = sessions.get(clientId);
        if (clientId == 0)
            audience(s.device, s.id).forEach(a -> a.send(protocol, s.id, json));
        else if (t != null && t != s && t.device != null
                && (store.audience(s.device).contains(t.user.uid) || store.audience(t.device).contains(s.user.uid)))
            t.send(protocol, s.id, json);
    }

    /** Joined sessions of the users who see the device, except one session. */
    private List<Session> audience(Store.Device d, long except) {
        return d == null ? List.of() : sessionsOf(store.audience(d), except);
    }

    private List<Session> sessionsOf(Collection<String> uids, long except) {
        List<Session> out = new ArrayList<>();
        for (Session t : sessions.values())
            if (t.id != except && t.device != null && uids.contains(t.user.uid))
                out.add(t);
        return out;
    }

    /** LoginDevice {device} to everyone who sees the device, except the device itself. */
    void announce(Store.Device d) {
        String json;
        synchronized (store) {
            json = obj("device", d).toString();
        }
        audience(d, d.sessionId).forEach(t -> t.send(LOGIN_DEVICE, d.sessionId, json));
    }

    /** LogoutDevice {deviceId, role} to the sessions of the given users, except one session and the device itself. */
    void logout(Store.Device d, int role, Collection<String> uids, long except) {
        String json = obj("deviceId", d.deviceId, "role", role).toString();
        for (Session t : sessionsOf(uids, except))
            if (t.id != d.sessionId)
                t.send(LOGOUT_DEVICE, d.sessionId, json);
    }

    void role(Store.Device d, int mode) {
        synchronized (store) {
            if (d.role == mode)
                return;
            d.role = mode;
        }
        announce(d);
    }

    /** The push relay: over the target device's live sessions (clientId 0), else kept for its next Join. */
    void push(String firebaseId, int protocol, String data) {
        List<Session> live = sessions.values().stream().filter(t -> t.device != null && firebaseId.equals(t.device.firebaseId)).toList();
        live.forEach(t -> t.send(protocol, 0, data));
        if (live.isEmpty())
            synchronized (store) {
                // Kept pushes never expire, and all of them are delivered in order at the device's
                // next Join. FCM itself discards a message once its time to live, four weeks by
                // default, runs out.
                store.pending.computeIfAbsent(firebaseId, k -> new ArrayList<>()).add(obj("protocol", protocol, "data", data));
            }
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** UTF-8 JSON -> Deflater (zlib) -> AES/CBC/PKCS5Padding, sent as IV || ciphertext. */
    static byte[] seal(String json, byte[] key) {
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(json.getBytes(StandardCharsets.UTF_8));
            }
            byte[] iv = new byte[16];
            Store.RANDOM.nextBytes(iv);
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv, 0).doFinal(z.toByteArray());
            return ByteBuffer.allocate(16 + enc.length).put(iv).put(enc).array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String open(byte[] buf, int off, int len, byte[] key) throws Exception {
        byte[] z = cipher(Cipher.DECRYPT_MODE, key, buf, off).doFinal(buf, off + 16, len - 16);
        return new String(new InflaterInputStream(new ByteArrayInputStream(z)).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv, int off) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, off, 16));
        return c;
    }
}
