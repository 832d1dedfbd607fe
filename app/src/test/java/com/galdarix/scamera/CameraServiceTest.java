/*
 * Tests CameraService over the stub server's signalling, with a PeerPhone signed in to the
 * camera's account acting as the remote viewer. camera opens the camera screen, logs the peer in,
 * joins it as a viewer and picks this device out of the join result as cam. req and cameraInfo
 * send ReqFunc and CameraInfo messages from the current viewer to cam's session, and func reads
 * Func replies until one of the wanted type. The tests cover remote settings, the offer and viewer
 * limit, two concurrent offers, the siren, battery reports, camera reopening and bringing the
 * camera screen back.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraInfo;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseViewerClose;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class CameraServiceTest extends AppTest {
    /**
     * Reassigned in one test so cameraInfo sends as a second peer.
     */
    private PeerPhone viewer;
    private Device cam;

    /** The app as a camera, and a second phone of the same account joined as a viewer. */
    private ActivityController<MainActivity> camera(String email) throws Exception {
        ActivityController<MainActivity> main = CameraScreenTest.openCamera(this, email);
        // A fresh ID token of the account signed in on the camera lets the peer act as a second
        // phone of that same account.
        viewer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        viewer.login();
        // cam stays unset unless the join result lists this device, and every send below goes to
        // cam.sessionId.
        for (Device d : viewer.join(RoleMode.Viewer.ordinal(), false).devices)
            if (d.deviceId.equals(DeviceUtil.getDeviceId()))
                cam = d;
        return main;
    }

    private void req(String deviceId, FuncType type, String value) throws Exception {
        ResponseReqFunc req = new ResponseReqFunc();
        req.deviceId = deviceId;
        req.type = type.ordinal();
        req.value = value;
        // Sent from the current viewer to the camera's session; deviceId names which camera should
        // act on it.
        viewer.send(SignalProtocol.ReqFunc, cam.sessionId, req);
    }

    /**
     * Blocks on Func messages and drops any of other types until one matches, so repeated replies
     * of the wanted type are read one per call, in arrival order.
     */
    static String func(PeerPhone p, FuncType type) {
        while (true) {
            ResponseFunc f = p.await(SignalProtocol.Func, ResponseFunc.class);
            if (f.type == type.ordinal())
                return f.value;
        }
    }

    private void cameraInfo(String deviceId) throws Exception {
        ResponseCameraInfo info = new ResponseCameraInfo();
        info.firebaseId = viewer.firebaseId;
        info.sessionId = viewer.sessionId;
        // Carries the current viewer's firebaseId and sessionId, while deviceId may be any string,
        // which is how one peer poses as several viewers.
        info.useSignal = true;
        info.deviceId = deviceId;
        viewer.send(SignalProtocol.CameraInfo, cam.sessionId, info);
    }

    @Test
    public void viewerControlsTheCameraGetsAnOfferAndTheSixthIsRefused() throws Exception {
        camera("cam7@example.com");
        try (PeerPhone p = viewer) {
            req(cam.deviceId, FuncType.Audio, "false");
            assertEquals("false", func(p, FuncType.Audio));
            // The request also writes the camera's audio preference, read back with true as the
            // default so a missing write would fail.
            assertFalse(HelperUtil.getSwitchPrefernceValue(R.string.audio_key, true));

            cameraInfo(p.deviceId);
            ResponseCameraSdp offer = p.await(SignalProtocol.CameraSdp, ResponseCameraSdp.class);
            assertEquals(cam.deviceId, offer.deviceId);
            assertEquals("offer", offer.sdp.type);
            assertTrue(offer.sdp.description.contains("m=video"));
            assertEquals("0", p.await(SignalProtocol.CameraIce, ResponseCameraIce.class).iceCandidates.get(0).sdpMid);
            // The answer to a viewer's CameraInfo is an SDP offer with a video section, an ICE
            // candidate for mid "0", then a viewer count of 1.
            assertEquals("1", func(p, FuncType.ViewerCount));

            // Four more viewer ids from the same peer bring the count to five; the loop skips the
            // intermediate counts.
            for (int i = 2; i <= 5; i++)
                cameraInfo("viewer-" + i);
            while (!func(p, FuncType.ViewerCount).equals("5")) ;
            // A sixth viewer is answered with a Join message carrying MaxViewerExceeded instead of
            // an offer.
            cameraInfo("viewer-6");
            assertEquals(ResponseCode.MaxViewerExceeded.ordinal(), p.await(SignalProtocol.Join, ResponseJoin.class).result);

            ResponseViewerClose close = new ResponseViewerClose();
            close.sessionId = p.sessionId;
            p.send(SignalProtocol.ViewerClose, cam.sessionId, close);
            // Closing the peer's session brings the count from five down to 4.
            assertEquals("4", func(p, FuncType.ViewerCount));
        }
    }

    @Test
    public void twoViewersAskingAtOnceEachGetTheirOwnOffer() throws Exception {
        camera("cam7v@example.com");
        try (PeerPhone p = viewer; PeerPhone q = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken())) {
            q.login();
            q.join(RoleMode.Viewer.ordinal(), false);
            cameraInfo(p.deviceId);
            // cameraInfo sends for the viewer field, so switching it to q makes the second request
            // carry q's session.
            viewer = q;
            cameraInfo(q.deviceId);
            Thread.sleep(500); // both requests reach the camera before its main thread runs
            for (PeerPhone v : new PeerPhone[]{p, q})
                assertEquals("offer", v.await(SignalProtocol.CameraSdp, ResponseCameraSdp.class).sdp.type);
        }
    }

    @Test
    public void remoteSettingsBatterySirenNotificationAndCameraReopen() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a 60-second length, and the create listener collects each player
        // the service makes, so the siren can be inspected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> main = camera("cam7r@example.com");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(999);
        assertEquals("CCCamera", n.extras.getString(Notification.EXTRA_TITLE));
        try (PeerPhone p = viewer) {
            // Addressed to another device id, so the camera must ignore it: the audio preference
            // is still true afterwards.
            req("another-camera", FuncType.Audio, "false");
            // Each row holds the function name, the value sent and the value the camera echoes
            // back; LowLight sent as 4 comes back as 5.
            String[][] cases = {{"Zoom", "2.0", "2.0"}, {"Light", "true", "true"}, {"SwitchCamera", "true", "true"},
                    {"Sensitivity", "2", "2"}, {"Notify", "false", "false"}, {"MoveDetect", "false", "false"}, {"LowLight", "4", "5"}};
            for (String[] c : cases) {
                req(cam.deviceId, FuncType.valueOf(c[0]), c[1]);
                assertEquals(c[0], c[2], func(p, FuncType.valueOf(c[0])));
            }
            assertTrue(HelperUtil.getSwitchPrefernceValue(R.string.audio_key, true));
            assertEquals("true", HelperUtil.getString(app.getString(R.string.face_key)));
            assertEquals(1, HelperUtil.getDeviceLowLight().mode);

            // The first Siren request starts one player and the second stops it, leaving the
            // player in the END state.
            req(cam.deviceId, FuncType.Siren, "");
            waitFor("siren", () -> players.size() == 1 && players.get(0).isPlaying());
            req(cam.deviceId, FuncType.Siren, "");
            waitFor("siren stopped", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);

            // Level 57 arrives twice but is reported once, then 58: the second func call would
            // read 57 again if a repeated level were resent.
            for (int level : new int[]{57, 57, 58}) {
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
                app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
                // Drains the main looper once so each battery broadcast is handled before the
                // next.
                waitFor("power", () -> true);
            }
            assertEquals("57", func(p, FuncType.Battery));
            assertEquals("58", func(p, FuncType.Battery));

            CameraManager cameras = app.getSystemService(CameraManager.class);
            // A disconnect is reported as CameraOpen false; after the camera reopens, a fed frame
            // is taken and CameraOpen true follows.
            shadowOf(cameras).triggerDisconnect();
            assertFalse(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);
            waitFor("camera reopened", () -> CameraScreenTest.frame(40, 40) > 0);
            assertTrue(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);

            // A quality change restarts the capture before the retry runs; a later close still retries.
            shadowOf(cameras).triggerDisconnect();
            assertFalse(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);
            // Changing the quality preference restarts capture while a reopen is still pending.
            HelperUtil.setPrefernce(R.string.quality_key, "0");
            waitFor("camera restarted", () -> CameraScreenTest.frame(40, 40) > 0);
            assertTrue(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);
            shadowOf(cameras).triggerDisconnect();
            assertFalse(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);
            waitFor("camera reopened after the restart", () -> CameraScreenTest.frame(40, 40) > 0);
            assertTrue(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);

            // With the activity paused, a disconnect leads the app to start MainActivity again.
            main.pause();
            shadowOf(cameras).triggerDisconnect();
            assertFalse(p.await(SignalProtocol.CameraOpen, ResponseCameraOpen.class).camOpened);
            Intent[] next = new Intent[1];
            waitFor("camera screen brought back", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        }
    }
}
