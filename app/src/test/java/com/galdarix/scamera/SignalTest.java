/*
 * Tests the app's signal client through a TCP relay that sits between the app and the fake signal
 * server. The app is pointed at the relay, a peer phone on the same account watches what the
 * server forwards, and every link's sockets are recorded so that a test can cut the line or write
 * raw bytes into it. The relay forwards length-prefixed frames whole and counts heartbeat replies
 * from the app. The tests check joining, messages in both directions, the frame data layout, and a
 * logout followed by a new login after a drop, a garbled length or a cut inside a packet. The last
 * test drives TCPChannelClient directly.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.network.CircularByteBuffer;
import com.galdarix.scamera.network.Converter;
import com.galdarix.scamera.network.TCPChannelClient;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.protocol.ResponseLogoutDevice;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's signal client, seen through a relay between it and the signal server. */
public class SignalTest extends AppTest {
    /**
     * Written raw to each new app link before any forwarding starts.
     */
    private static final byte[] BEAT = {4, 0, 0, 0, 1, 0, 0, 0};
    /**
     * App-side sockets only, in accept order; tests write into the newest one.
     */
    private final List<Socket> appLinks = new CopyOnWriteArrayList<>();
    /**
     * Both sockets of every link, closed together to make the server side drop.
     */
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    /**
     * Counts app-to-server frames whose body is 4 bytes and reads as 1 through Converter.readInt.
     */
    private final AtomicInteger beats = new AtomicInteger();
    /**
     * Pairs of action and result from the app's local broadcasts. These lists are copy-on-write
     * because relay threads add to them while the test thread iterates.
     */
    private final List<String[]> broadcasts = new CopyOnWriteArrayList<>();
    private ServerSocket relay;
    private SignalService service;
    private PeerPhone peer;

    /** Forwards whole frames; every new link starts with a heartbeat to the app, whose answers are counted. */
    private void startRelay() throws IOException {
        // Port 0 lets the system pick a free port.
        relay = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    // Opens one server connection for each accepted app connection.
                    Socket app = relay.accept(), srv = new Socket("localhost", server.signalPort());
                    // BEAT is sent before either pipe starts, so it cannot land inside a forwarded
                    // frame.
                    app.getOutputStream().write(BEAT);
                    appLinks.add(app);
                    links.addAll(List.of(app, srv));
                    // Only the app-to-server direction is given the counter.
                    new Thread(() -> pipe(srv, app, null)).start();
                    new Thread(() -> pipe(app, srv, beats)).start();
                }
            } catch (IOException closed) {
                // relay closed
            }
        });
        // A daemon thread does not keep the JVM alive if the relay is never closed.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Reads a 4-byte head, takes the body length from it through Converter, reads exactly that
     * many bytes and writes both parts while holding the target socket's lock. Tests take the same
     * lock when injecting bytes, so injected bytes never split a forwarded frame. When either side
     * fails, try-with-resources closes both sockets, so a drop reaches the other end.
     */
    private static void pipe(Socket from, Socket to, AtomicInteger beats) {
        try (from; to) {
            DataInputStream in = new DataInputStream(from.getInputStream());
            OutputStream out = to.getOutputStream();
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                // A negative length makes the array allocation throw, and that is caught below as
                // a RuntimeException; a closed stream ends readFully with an EOFException.
                byte[] body = new byte[Converter.readInt(head, 0)];
                in.readFully(body);
                if (beats != null && body.length == 4 && Converter.readInt(body, 0) == 1)
                    beats.incrementAndGet();
                synchronized (to) {
                    out.write(head);
                    out.write(body);
                }
            }
        } catch (IOException | RuntimeException e) {
            // a side closed
        }
    }

    /** Signs in, then has the signal service restart its client towards the relay; a peer of the same account is joined. */
    private void joinThroughRelay() throws Exception {
        // The stored viewer role is the one the app joins with; the peer joins as a camera.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        login("sig@example.com");
        // Binding keeps the service so tests can call its send methods directly.
        app.bindService(new Intent(app, SignalService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((SignalService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        peer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        peer.login();
        peer.join(RoleMode.Camera.ordinal(), false);
        startRelay();
        // Points the signal config at the relay's port.
        HelperUtil.set(Const.SIGNAL_CONFIG, "{\"ip\":\"localhost\",\"port\":" + relay.getLocalPort() + "}");
        Const.USE_SIGNAL = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The receiver is registered only after the pause, so broadcasts sent before it are not
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new String[]{intent.getStringExtra(FCMProtocol.ACTION), intent.getStringExtra(FCMProtocol.RESULT)});
            }
        }, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
        Const.USE_SIGNAL = true;
        // Ready once the relay has counted a heartbeat reply and the app has broadcast a Join
        // result mentioning the peer's device id. Broadcast actions are protocol ordinals written
        // as text.
        waitFor("join through the relay", () -> beats.get() > 0 && received(Integer.toString(SignalProtocol.Join.ordinal()), peer.deviceId) != null);
        // Clearing under the list's lock means later awaits see only messages sent after the join.
        synchronized (peer.received) {
            peer.received.clear();
        }
    }

    /**
     * Returns the first recorded result whose action matches and which contains part, or null when
     * there is none.
     */
    private String received(String action, String part) {
        for (String[] b : broadcasts)
            if (b[0].equals(action) && b[1].contains(part))
                return b[1];
        return null;
    }

    /**
     * Expects a LogoutDevice and then a LoginDevice for this device at the peer. The count is
     * taken after the logout, so only a heartbeat answered on the new link can raise it.
     */
    private void rejoins() {
        assertEquals(DeviceUtil.getDeviceId(), peer.await(SignalProtocol.LogoutDevice, ResponseLogoutDevice.class).deviceId);
        int before = beats.get();
        assertEquals(DeviceUtil.getDeviceId(), peer.await(SignalProtocol.LoginDevice, ResponseLoginDevice.class).device.deviceId);
        waitFor("heartbeat answered on the new line", () -> beats.get() > before);
    }

    @After
    public void closeRelay() throws IOException {
        // Closing the relay makes accept throw, which ends the accept thread.
        if (peer != null)
            peer.close();
        if (relay != null)
            relay.close();
    }

    @Test
    public void signalClientJoinsAnswersHeartbeatsRelaysPacketsAndRejoinsAfterTheServerDropsIt() throws Exception {
        joinThroughRelay();

        ResponseFunc battery = new ResponseFunc();
        battery.deviceId = peer.deviceId;
        battery.type = FuncType.Battery.ordinal();
        battery.value = "42";
        peer.send(SignalProtocol.Func, 0, battery);
        // The value is matched with its quotes, as it appears inside the broadcast result text.
        waitFor("Func from the peer", () -> received(Integer.toString(SignalProtocol.Func.ordinal()), "\"42\"") != null);
        assertTrue(received(Integer.toString(SignalProtocol.Func.ordinal()), "\"42\"").contains(peer.deviceId));

        service.sendCameraOpen(true);
        ResponseCameraOpen open = peer.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class);
        assertEquals(DeviceUtil.getDeviceId(), open.deviceId);
        assertTrue(open.camOpened);

        // A small payload whose exact bytes must come out at the end of the peer's frame.
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        service.sendFrameData(jpg);
        waitFor("frame", () -> !peer.frames.isEmpty());
        byte[] frame = peer.frames.get(0);
        byte[] id = DeviceUtil.getDeviceId().getBytes(StandardCharsets.UTF_8);
        // The frame layout the assertions rely on: a 2-byte id length at offset 4, the id bytes
        // from offset 6, and the payload last.
        assertEquals(id.length, Converter.readShort(frame, 4));
        assertArrayEquals(id, Arrays.copyOfRange(frame, 6, 6 + id.length));
        assertArrayEquals(jpg, Arrays.copyOfRange(frame, frame.length - jpg.length, frame.length));

        // The server drops the connection: the client connects and joins again.
        for (Socket link : links)
            link.close();
        rejoins();
    }

    @Test
    public void garbledFrameLengthMakesTheClientDropTheLineAndJoinAgain() throws Exception {
        joinThroughRelay();
        // The newest app link, written under the same lock that pipe uses, so the four bytes
        // arrive between frames as a frame head the client has to reject.
        Socket app = appLinks.get(appLinks.size() - 1);
        synchronized (app) {
            app.getOutputStream().write(new byte[]{0, 0, 0, 0});
        }
        rejoins();
    }

    @Test
    public void lineDroppedInsideAPacketLeavesNoHalfPacketForTheNextLine() throws Exception {
        joinThroughRelay();
        Socket app = appLinks.get(appLinks.size() - 1);
        synchronized (app) {
            app.getOutputStream().write(new byte[]{(byte) 0xA0, (byte) 0x86, 1, 0, 4, 0, 0, 0}); // a 100000-byte frame's start
        }
        // Gives the client time to read the partial frame before the line is cut; the rejoin then
        // shows that the half packet is not carried into the next line.
        Thread.sleep(500);
        for (Socket link : links)
            link.close();
        rejoins();
    }

    @Test
    public void channelToAnUnknownHostSendsNothingAndOneClosedWhileConnectingLeavesNoLineOpen() throws Exception {
        TCPChannelClient.TCPChannelEvents none = new TCPChannelClient.TCPChannelEvents() {
            public void onTCPConnected() { }
            public void onTCPData() { }
            public void onTCPError(String description) { }
            public void onTCPClose() { }
        };
        // A host under .invalid never resolves, so the client cannot connect; the three sends only
        // have to return without throwing.
        TCPChannelClient unknown = new TCPChannelClient(Executors.newSingleThreadExecutor(), new CircularByteBuffer(64), none, "unknown.invalid", 80);
        unknown.send(SignalProtocol.Join, 0, "{}");
        unknown.sendHeartbeat();
        unknown.sendFrameData(new byte[]{1});

        try (ServerSocket server = new ServerSocket(0)) {
            // Disconnects right after construction, while the connect may still be in progress.
            new TCPChannelClient(Executors.newSingleThreadExecutor(), new CircularByteBuffer(64), none, "localhost", server.getLocalPort()).disconnect();
            Socket line = server.accept();
            line.setSoTimeout(5000);
            // -1 means the client closed its socket. The 5-second timeout makes a line left open
            // fail the test with an exception rather than hang it.
            assertEquals(-1, line.getInputStream().read());
        }
    }
}
