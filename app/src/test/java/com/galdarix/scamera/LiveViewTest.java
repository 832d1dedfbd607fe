/*
 * Runs the live viewer against a second PeerPhone of the same account that plays the camera over
 * the signalling protocol. open() brings up the viewer home, logs the peer in and joins it as a
 * Camera to find its Device; live() then starts ViewerActivity and reads the CameraInfo it sends,
 * keeping the session id that the camera's SDP, ICE and Join messages are addressed to. The tests
 * act as the camera: sending an SDP offer and ICE candidate, injecting decoded frames, replying to
 * control requests with Func messages and refusing a join. The checks read the viewer's views,
 * HelperUtil settings, the image database and the thumbnail on the home list.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.IceCandidate;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SessionDescription;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraInfo;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseViewerClose;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.time.Duration;
import java.util.ArrayList;

public class LiveViewTest extends AppTest {
    /**
     * A minimal SDP offer with one H264 video line and one Opus audio line, enough for the viewer
     * to build an answer that contains m=video.
     */
    private static final String OFFER = "v=0\r\nm=video 9 RTP 96\r\na=rtpmap:96 H264/90000\r\nm=audio 9 RTP 111\r\na=rtpmap:111 opus/48000/2\r\n";
    /**
     * State filled by open() and live(); each test closes cam through try-with-resources.
     */
    private PeerPhone cam;
    private ActivityController<MainActivity> home;
    private Device device;
    /**
     * Session id taken from CameraInfo; the camera's SDP, ICE and Join messages to the viewer are
     * sent with it.
     */
    private long viewerSession;

    /** A viewer phone; a second phone of the same account joins as a camera and gets the live view's CameraInfo. */
    private ActivityController<ViewerActivity> open(String email) throws Exception {
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        home = Robolectric.buildActivity(MainActivity.class, login(email)).setup();
        MainActivity main = home.get();
        waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof ViewerFragment);
        cam = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        cam.login();
        // join returns the account's devices; the loop keeps the entry whose id is this peer's
        // own, and a later test compares its lowLight value with a request.
        for (Device d : cam.join(RoleMode.Camera.ordinal(), true).devices)
            if (d.deviceId.equals(cam.deviceId))
                device = d;
        return live();
    }

    private ActivityController<ViewerActivity> live() {
        // The device bundle is passed as intent extras; on setup the viewer announces itself to
        // the camera with CameraInfo, which await waits for.
        ActivityController<ViewerActivity> live = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app, ViewerActivity.class).putExtras(Device.toBundle(device))).setup();
        ResponseCameraInfo info = cam.await(SignalProtocol.CameraInfo, ResponseCameraInfo.class);
        // CameraInfo carries the viewer phone's own device id.
        assertEquals(DeviceUtil.getDeviceId(), info.deviceId);
        viewerSession = info.sessionId;
        return live;
    }

    private void func(String deviceId, FuncType type, String value) throws Exception {
        ResponseFunc f = new ResponseFunc();
        f.deviceId = deviceId;
        f.type = type.ordinal();
        f.value = value;
        // Func replies go out with session 0 instead of viewerSession; which camera a reply is
        // about is carried in its deviceId field.
        cam.send(SignalProtocol.Func, 0, f);
    }

    private String reqFunc(ViewerActivity v, int button, FuncType type) {
        // The click makes the viewer send a ReqFunc; the helper checks that it targets this camera
        // with the expected type and returns the value the viewer asked for.
        v.findViewById(button).performClick();
        ResponseReqFunc req = cam.await(SignalProtocol.ReqFunc, ResponseReqFunc.class);
        assertEquals(device.deviceId, req.deviceId);
        assertEquals(type.ordinal(), req.type);
        return req.value;
    }

    private static int icon(View button) {
        // Returns the resource id the button's drawable was created from, so that icons can be
        // compared by resource.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private int thumbnail() {
        RecyclerView list = home.get().findViewById(R.id.viewer_list);
        // Robolectric gives -1 here when the drawable was not created from a resource, as with a
        // bitmap of a saved frame.
        return shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.device_thumbnail)).getDrawable()).getCreatedFromResId();
    }

    private static void video() {
        // A blank 64x48 I420 frame handed to the track as a remote frame, then released after
        // delivery.
        JavaI420Buffer b = JavaI420Buffer.allocate(64, 48);
        VideoFrame f = new VideoFrame(b, 0, System.nanoTime());
        VideoTrack.deliverRemoteFrame(f);
        f.release();
    }

    @Test
    public void liveViewAnswersShowsVideoSendsControlsAndSavesTheLastFrame() throws Exception {
        ActivityController<ViewerActivity> live = open("view11@example.com");
        ViewerActivity v = live.get();
        try (PeerPhone p = cam) {
            ResponseCameraSdp offer = new ResponseCameraSdp();
            offer.deviceId = p.deviceId;
            offer.sdp = new SessionDescription();
            offer.sdp.type = "offer";
            offer.sdp.description = OFFER;
            // The camera sends its offer; the viewer must reply with an SDP answer holding a video
            // line and send an ICE candidate of its own with mid 0.
            p.send(SignalProtocol.CameraSdp, viewerSession, offer);
            ResponseCameraSdp answer = p.await(SignalProtocol.CameraSdp, ResponseCameraSdp.class);
            assertEquals("answer", answer.sdp.type);
            assertTrue(answer.sdp.description.contains("m=video"));
            assertEquals("0", p.await(SignalProtocol.CameraIce, ResponseCameraIce.class).iceCandidates.get(0).sdpMid);
            ResponseCameraIce ice = new ResponseCameraIce();
            ice.deviceId = p.deviceId;
            ice.iceCandidates = new ArrayList<>();
            ice.iceCandidates.add(new IceCandidate());
            ice.iceCandidates.get(0).sdpMid = "0";
            ice.iceCandidates.get(0).sdp = "candidate:1 1 udp 2122260223 camera.local 50001 typ host";
            p.send(SignalProtocol.CameraIce, viewerSession, ice);

            View hud = v.findViewById(R.id.camera_controller_container);
            // A frame is pushed on every poll until the control HUD becomes visible.
            waitFor("video", () -> {
                video();
                return hud.getVisibility() == View.VISIBLE;
            });
            // Ten idle seconds once video is playing must not set off the no-video timeout that
            // ends the live view in the other test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse("no timeout once video plays", v.isFinishing());

            // The light request asks for true; the camera's Func reply then brings up the
            // flashlight-on icon, and the viewer count shows as n/5.
            assertEquals("true", reqFunc(v, R.id.button_light, FuncType.Light));
            func(p.deviceId, FuncType.Light, "true");
            func(p.deviceId, FuncType.ViewerCount, "2");
            TextView count = v.findViewById(R.id.text_viewer_count);
            waitFor("viewer count", () -> count.getText().toString().equals("2/5"));
            assertEquals(R.drawable.ic_baseline_flashlight_on_24, icon(v.findViewById(R.id.button_light)));

            // Rotate and flip are stored per device under <id>_ro and <id>_flip: one rotate stores
            // 1 and one flip stores false.
            v.findViewById(R.id.button_rotate).performClick();
            v.findViewById(R.id.button_flip).performClick();
            assertEquals(1, HelperUtil.getInt(p.deviceId + "_ro", 0));
            assertFalse(HelperUtil.getBoolean(p.deviceId + "_flip", true));

            // Back closes the view; frames keep coming until the last one is stored in the image
            // database under the device id.
            v.getOnBackPressedDispatcher().onBackPressed();
            waitFor("last frame saved", () -> {
                video();
                return EXDatabaseManager.getInstance().getImage(p.deviceId) != null;
            });
            assertTrue(v.isFinishing());
            // Destroying the activity sends ViewerClose carrying the same session id.
            live.pause().stop().destroy();
            assertEquals(viewerSession, p.await(SignalProtocol.ViewerClose, ResponseViewerClose.class).sessionId);
            // Back on the list, the camera's row shows that frame.
            assertEquals(R.drawable.empty_camera, thumbnail());
            home.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(-1, thumbnail());
        }
    }

    @Test
    public void controlsFuncRepliesFiveViewerLimitTimeoutAndMissingDevice() throws Exception {
        ViewerActivity v = open("view11r@example.com").get();
        try (PeerPhone p = cam) {
            assertEquals("true", reqFunc(v, R.id.button_sound, FuncType.Audio)); // the camera joined with sound off
            // Siren sends an empty value, switch camera asks for true, and low light sends the
            // device's current lowLight.
            assertEquals("", reqFunc(v, R.id.siren_btn, FuncType.Siren));
            assertEquals("true", reqFunc(v, R.id.button_camera_switch, FuncType.SwitchCamera));
            assertEquals(Integer.toString(device.lowLight), reqFunc(v, R.id.night_vision_btn, FuncType.LowLight));

            // A Func reply about an unknown device id must be ignored, so the sound icon stays
            // off.
            func("another-camera", FuncType.Audio, "true");
            func(p.deviceId, FuncType.SwitchCamera, "true");
            func(p.deviceId, FuncType.LowLight, "1");
            func(p.deviceId, FuncType.ViewerCount, "3");
            waitFor("viewer count", () -> ((TextView) v.findViewById(R.id.text_viewer_count)).getText().toString().equals("3/5"));
            assertEquals(R.drawable.ic_baseline_volume_off_24, icon(v.findViewById(R.id.button_sound)));
            assertTrue(v.findViewById(R.id.night_vision_btn).isActivated());
            // Once the camera confirms the switch, the next request asks for false.
            assertEquals("switches back", "false", reqFunc(v, R.id.button_camera_switch, FuncType.SwitchCamera));

            // A Join refused with MaxViewerExceeded opens the five-viewer alert, and its confirm
            // button finishes the activity.
            ResponseJoin refused = new ResponseJoin();
            refused.result = ResponseCode.MaxViewerExceeded.ordinal();
            p.send(SignalProtocol.Join, viewerSession, refused);
            waitFor("five-viewer dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
            assertEquals(v.getString(R.string.alert_max_viewer_exceeded), text.getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
            assertTrue(v.isFinishing());

            // A second live view that gets no video ends after ten seconds with a retry toast and
            // finishes.
            ViewerActivity noVideo = live().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(v.getString(R.string.retry_again), ShadowToast.getTextOfLatestToast());
            assertTrue(noVideo.isFinishing());
        }
        // Without device extras the viewer is already finishing right after setup.
        assertTrue(Robolectric.buildActivity(ViewerActivity.class).setup().get().isFinishing());
    }
}
