/*
 * Plays a second phone against the test server. login() posts over HTTP and keeps the returned
 * token and AES key; join() opens the signal socket, starts a daemon reader thread and exchanges
 * the Join packets. Calls must go in that order: http() adds the bearer token only after login,
 * and send() needs the key and the output stream that login and join set up. The reader thread
 * decodes incoming packets into received and frames, and await() takes matching packets out of
 * received while AppTest.waitFor runs the app's main looper. Writes from test code and from the
 * reader share one stream and are serialized on this object's lock.
 */
package com.galdarix.scamera;

import android.util.Base64;

import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.network.Converter;
import com.galdarix.scamera.network.LittleEndianOutputStream;
import com.galdarix.scamera.protocol.RequestJoin;
import com.galdarix.scamera.protocol.RequestLogin;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseLogin;
import com.galdarix.scamera.util.AesWrapper;
import com.galdarix.scamera.util.CompressUtil;
import com.galdarix.scamera.util.Const;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A second phone played by test code: it logs in over HTTP and speaks the signal protocol with
 * the app's own packet classes, as the app does.
 */
public class PeerPhone implements Closeable {
    /**
     * Random per instance, so every peer is a distinct device to the server.
     */
    public final String deviceId = "peer-" + UUID.randomUUID();
    public final String firebaseId = "fcm-" + UUID.randomUUID();
    /**
     * Null until login(); once set, http() sends its token as a bearer header.
     */
    public ResponseLogin login;
    /**
     * Session the server assigned in its Join reply.
     */
    public long sessionId;
    /** Every packet received, as [protocol, sender session, json]. */
    public final List<Object[]> received = new ArrayList<>();
    /**
     * Whole bodies of FRAME_DATA packets, type field included; guarded by the received lock, not
     * by frames itself.
     */
    public final List<byte[]> frames = new ArrayList<>();
    private final Gson gson = new Gson();
    private final String idToken;
    /**
     * AES key from the login reply, used for encrypted packets in both directions.
     */
    private byte[] key;
    private Socket socket;
    /**
     * Shared by send(), sendFrame() and the reader's replies; each writes under this object's lock
     * so packets never interleave.
     */
    private LittleEndianOutputStream out;

    public PeerPhone(String idToken) {
        this.idToken = idToken;
    }

    /** An ID token of the sign-in stand-in's format for an account only this phone uses. */
    public static String account(String email) {
        String json = "{\"uid\":\"peer-" + email + "\",\"email\":\"" + email + "\",\"name\":\"Peer\",\"provider\":\"password\"}";
        // URL-safe Base64 without padding or line breaks, so the token has no characters that need
        // escaping.
        return "stub." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public ResponseLogin login() throws IOException {
        RequestLogin req = new RequestLogin();
        req.token = idToken;
        req.deviceId = deviceId;
        req.firebaseId = firebaseId;
        req.model = "Peer phone";
        req.version = "1.1.7";
        req.versionCode = 40;
        login = http("user/login", req, ResponseLogin.class);
        // send() and read() both need this key.
        key = Base64.decode(login.key, Base64.DEFAULT);
        return login;
    }

    /** POSTs like ServerHelper and returns the reply's data. */
    public <T> T http(String path, Object body, Class<T> cls) throws IOException {
        // Each call opens a new connection to the test server's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(AppTest.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // On the first login() call, login is still null, so that request goes without a header.
        if (login != null)
            c.setRequestProperty("Authorization", "Bearer " + login.userInfo.token);
        c.getOutputStream().write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException for an error status, so a failed call surfaces as an
        // exception.
        try (InputStream in = c.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Replies wrap their payload in a data member, and only that member is mapped to cls.
            return gson.fromJson(reply.get("data"), cls);
        }
    }

    public ResponseJoin join(int role, boolean camOpened) throws IOException {
        socket = new Socket("localhost", AppTest.server.signalPort());
        out = new LittleEndianOutputStream(socket.getOutputStream());
        // The reader runs before Join is sent so the reply reaches received for await(); as a
        // daemon it cannot keep the JVM alive.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
        RequestJoin join = new RequestJoin();
        join.token = login.userInfo.token;
        join.deviceId = deviceId;
        join.role = role;
        join.camOpened = camOpened;
        join.notify = true;
        join.moveDetect = true;
        send(SignalProtocol.Join, 0, join);
        ResponseJoin res = await(SignalProtocol.Join, ResponseJoin.class);
        sessionId = res.sessionId;
        return res;
    }

    public synchronized void send(SignalProtocol protocol, long clientId, Object payload) throws IOException {
        // JSON, then compressed, then encrypted with the login key; read() undoes these steps in
        // reverse order.
        byte[] enc = AesWrapper.encrypt(CompressUtil.compressBytes(gson.toJson(payload).getBytes(StandardCharsets.UTF_8)), key);
        // The length excludes itself: 4 type + 4 protocol + 8 clientId + 4 length = 20 bytes
        // before the ciphertext, so 32 ciphertext bytes give 52.
        out.writeInt(enc.length + 20);
        out.writeInt(Const.ENC_MESSAGE);
        out.writeInt(protocol.ordinal());
        out.writeLong(clientId);
        out.writeInt(enc.length);
        out.write(enc);
        out.flush();
    }

    public synchronized void sendFrame(byte[] jpg) throws IOException {
        byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
        // The length counts everything after itself: 4 type + 2 id length + id + 4 jpg length +
        // jpg; a 41-byte id and a 1000-byte JPEG give 1051.
        out.writeInt(2 + id.length + 4 + jpg.length + 4);
        out.writeInt(Const.FRAME_DATA);
        out.writeShort(id.length);
        out.write(id);
        out.writeInt(jpg.length);
        out.write(jpg);
        out.flush();
    }

    /** Waits, running the app's main looper, for the next packet of this protocol not yet taken. */
    public <T> T await(SignalProtocol protocol, Class<T> cls) {
        Object[][] found = new Object[1][];
        AppTest.waitFor(protocol.name(), () -> {
            // Locked because the reader thread appends while this scans.
            synchronized (received) {
                for (Object[] packet : received)
                    if ((int) packet[0] == protocol.ordinal()) {
                        // Removed so the next await for the same protocol gets the following
                        // packet; returning at once stops the loop from going on over the list it
                        // just changed.
                        received.remove(packet);
                        found[0] = packet;
                        return true;
                    }
            }
            return false;
        });
        // Index 2 holds the decrypted JSON.
        return gson.fromJson((String) found[0][2], cls);
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                // The header holds the body length; the body starts with the packet type.
                byte[] body = new byte[Converter.readInt(header, 0)];
                in.readFully(body);
                int type = Converter.readInt(body, 0);
                // A type-1 packet is answered with a type-1 packet of its own, locked against
                // concurrent send() calls.
                if (type == 1) {
                    synchronized (this) {
                        out.writeInt(4);
                        out.writeInt(1);
                        out.flush();
                    }
                } else if (type == Const.ENC_MESSAGE) {
                    // The body mirrors send(): type at 0, protocol at 4, clientId at 8, ciphertext
                    // length at 16, and ciphertext from 20.
                    byte[] json = CompressUtil.uncompressBytes(AesWrapper.decrypt(body, 20, Converter.readInt(body, 16), key));
                    synchronized (received) {
                        received.add(new Object[]{Converter.readInt(body, 4), readLong(body), new String(json, StandardCharsets.UTF_8)});
                    }
                } else if (type == Const.FRAME_DATA) {
                    synchronized (received) {
                        frames.add(body);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static long readLong(byte[] body) {
        // Masking the low word stops sign extension: a low word of 0xffffffff with a high word of
        // 0 gives 4294967295, not -1.
        return (Converter.readInt(body, 8) & 0xffffffffL) | ((long) Converter.readInt(body, 12) << 32);
    }

    @Override
    public void close() throws IOException {
        // socket is null if join() never ran; closing it makes the reader's readFully throw, which
        // ends that thread.
        if (socket != null)
            socket.close();
    }
}
