/*
 * Runs the camera role's screen against Robolectric cameras and WebRTC frames fed by hand.
 * openCamera grants what the camera screen needs, registers a back and a front camera, signs in,
 * binds CameraService and waits until a fed frame is taken; CameraServiceTest reuses it. frame
 * builds a grey I420 frame and pushes it to the capturer, and previewShows keeps feeding frames
 * until the full-screen renderer hands back a bitmap or two seconds pass. The tests then press
 * buttons, send app broadcasts and advance the main looper's clock to check toggles, dimming, the
 * REC badge and the back dialog.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.view.DimmerView;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

public class CameraScreenTest extends AppTest {

    /** Signs in as a camera phone (back camera "0", front "1") and waits until the camera screen captures. */
    static ActivityController<MainActivity> openCamera(AppTest t, String email) {
        shadowOf(t.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(t.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(t.app.getPackageName(), true);
        // LENS_FACING_BACK is 1 and LENS_FACING_FRONT is 0, so facing ^ 1 names the back camera
        // "0" and the front "1".
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(t.app.getSystemService(CameraManager.class)).addCamera(Integer.toString(facing ^ 1), c);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, t.login(email)).setup();
        MainActivity main = controller.get();
        // The camera screen binds CameraService, and bindable answers that bind with a live
        // instance.
        t.bindable(CameraService.class);
        waitFor("camera screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof CameraFragment);
        // A positive return from deliverFrame is read as the capturer having taken the frame.
        waitFor("camera capturing", () -> frame(40, 40) > 0);
        return controller;
    }

    /** Feeds the camera a 640x480 frame: luma in the top-left quarter, back elsewhere. */
    static int frame(int back, int corner) {
        // The stride may exceed the width, so each luma row is written starting at j * stride.
        JavaI420Buffer b = JavaI420Buffer.allocate(640, 480);
        ByteBuffer y = b.getDataY();
        for (int j = 0; j < 480; j++)
            for (int i = 0; i < 640; i++)
                y.put(j * b.getStrideY() + i, (byte) (i < 320 && j < 240 ? corner : back));
        // Chroma 128 in both planes means no colour, so the frame is grey at the given luma.
        for (ByteBuffer c : new ByteBuffer[]{b.getDataU(), b.getDataV()})
            for (int i = 0; i < c.capacity(); i++)
                c.put(i, (byte) 128);
        VideoFrame f = new VideoFrame(b, 0, System.nanoTime());
        int n = SurfaceTextureHelper.deliverFrame(f);
        // The test's reference is dropped once the frame has been delivered.
        f.release();
        return n;
    }

    private static boolean previewShows(CameraFragment f, int luma) {
        org.webrtc.SurfaceViewRenderer r = f.requireView().findViewById(R.id.fullscreen_video_view);
        Bitmap[] got = new Bitmap[1];
        // The listener fires with a bitmap of a frame the renderer draws after it was added, at
        // full scale.
        r.addFrameListener(b -> got[0] = b, 1f);
        long end = System.currentTimeMillis() + 2000;
        while (got[0] == null && System.currentTimeMillis() < end) {
            // A frame is fed every round because only frames drawn after the listener was added
            // count; waitFor with a true condition just idles the main looper once.
            frame(luma, luma);
            waitFor("frame", () -> true);
        }
        // False means nothing was drawn within two seconds, which is what the dimmed check
        // expects.
        return got[0] != null;
    }

    @Test
    public void cameraScreenPreviewsTogglesDimsShowsRecAndStopsOnBack() throws Exception {
        MainActivity main = openCamera(this, "cam6@example.com").get();
        CameraFragment f = (CameraFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue("preview", previewShows(f, 200));

        main.findViewById(R.id.button_movement_notfy).performClick();
        // Reading each value with the opposite default shows the preference was written, not
        // merely left unset.
        assertFalse(HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true));
        assertEquals(main.getString(R.string.move_detect_noti_off), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.button_movement_notfy).performClick();
        assertTrue(HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, false));

        main.findViewById(R.id.button_lock_screen).performClick();
        assertTrue(main.isDimmerEnabled());
        assertEquals(0.01f, main.getWindow().getAttributes().screenBrightness, 0.001f);
        ViewGroup content = main.findViewById(android.R.id.content);
        // The dimmer is expected to be the last child added to the content view.
        View dimmer = content.getChildAt(content.getChildCount() - 1);
        assertTrue(dimmer instanceof DimmerView);
        ((ExecutorService) ReflectionHelpers.getStaticField(CameraService.class, "executor")).submit(() -> { }).get(); // the sink's removal
        assertFalse("no preview while dimmed", previewShows(f, 100));
        // A touch on the dimmer wakes the screen, after which the preview must draw again.
        dimmer.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("preview after wake", previewShows(f, 150));

        View rec = main.findViewById(R.id.state_recording);
        assertEquals(View.GONE, rec.getVisibility());
        // A motion-detected broadcast shows the REC badge for Const.REC_TIME_MS; advancing the
        // looper clock by that much hides it again.
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NOTIFY_MOTIONDETECTED, "");
        waitFor("REC", () -> rec.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Const.REC_TIME_MS));
        assertEquals(View.GONE, rec.getVisibility());

        main.getOnBackPressedDispatcher().onBackPressed();
        // Confirming the exit dialog stops CameraService and finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void phoneMovedToastRemoteMoveDetectAutoDimAndCancelledBack() {
        MainActivity main = openCamera(this, "cam6r@example.com").get();
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NOTIFY_PHONEINMOTION, "");
        waitFor("toast", () -> main.getString(R.string.phone_in_motion).equals(ShadowToast.getTextOfLatestToast()));
        // With the phone-in-motion preference off, the second broadcast must add no toast, so the
        // count stays at one.
        HelperUtil.setPrefernceToBoolean(R.string.phone_in_motion_key, false);
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NOTIFY_PHONEINMOTION, "");
        // A true condition makes waitFor only drain the main looper once, enough for the broadcast
        // to be handled.
        waitFor("broadcast", () -> true);
        assertEquals(1, ShadowToast.shownToastCount());

        // The same JSON a viewer's ReqFunc carries, addressed to this device, turns motion
        // detection off remotely; the button's icon shows the result.
        FCMProtocol.borodcastMessage(Integer.toString(SignalProtocol.ReqFunc.ordinal()), "{\"deviceId\":\""
                + DeviceUtil.getDeviceId() + "\",\"type\":" + FuncType.MoveDetect.ordinal() + ",\"value\":\"false\"}");
        ImageButton notify = main.findViewById(R.id.button_movement_notfy);
        waitFor("move detect off", () -> shadowOf(notify.getBackground()).getCreatedFromResId() == R.drawable.ic_baseline_location_disabled_24);

        // After three idle minutes the dimmer is on while the brightness is still not overridden
        // (negative); ten more seconds bring it to 0.01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(main.isDimmerEnabled());
        assertTrue(main.getWindow().getAttributes().screenBrightness < 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0.01f, main.getWindow().getAttributes().screenBrightness, 0.001f);

        main.getOnBackPressedDispatcher().onBackPressed();
        // Cancelling the dialog instead of confirming keeps the service running and the activity
        // open.
        ShadowDialog.getLatestDialog().cancel();
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(main.isFinishing());
    }
}
