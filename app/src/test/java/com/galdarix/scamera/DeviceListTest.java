/*
 * Runs a full round trip between this phone and a second phone on the same account. A PeerPhone
 * signs in with the current user's ID token and joins in the camera role. The viewer list then has
 * to gain its row, follow its camera-on signal and take a JPEG frame into the image database. The
 * row's three click targets must start the live view, start the events screen and open the device
 * settings. Finally the peer switches to the viewer role over HTTP and the list empties.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseUpdateCameraRole;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class DeviceListTest extends AppTest {

    @Test
    public void secondPhoneShowsUpWithItsCameraStateAndThumbnailAndOpensItsLiveViewEventsAndSettings() throws Exception {
        // A new phone joins as a camera (role 0) unless it was a viewer before.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login("bob@example.com")).setup().get();
        waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof ViewerFragment);

        // The peer reuses this user's ID token, so it joins the same account; try-with-resources
        // closes it even when an assertion fails.
        try (PeerPhone peer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken())) {
            peer.login();
            peer.join(RoleMode.Camera.ordinal(), false);
            RecyclerView list = main.findViewById(R.id.viewer_list);
            // Exactly one row named Peer phone means the peer was listed and nothing else was.
            waitFor("peer row", () -> list.getChildCount() == 1
                    && ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString().equals("Peer phone"));
            TextView state = list.getChildAt(0).findViewById(R.id.device_state);
            assertEquals(main.getString(R.string.device_state_camera_off), state.getText().toString());

            // A CameraOpen signal with camOpened true for the peer's deviceId is what turns the
            // row's state text to camera on.
            ResponseCameraOpen open = new ResponseCameraOpen();
            open.deviceId = peer.deviceId;
            open.camOpened = true;
            peer.send(SignalProtocol.CameraOpen, 0, open);
            waitFor("camera on", () -> main.getString(R.string.device_state_camera_on).equals(
                    ((TextView) list.getChildAt(0).findViewById(R.id.device_state)).getText().toString()));

            java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
            // A blank 16 by 9 bitmap compressed to JPEG at quality 80 gives valid frame bytes; the
            // wait ends once the image database holds a picture for the peer.
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpg);
            peer.sendFrame(jpg.toByteArray());
            waitFor("thumbnail", () -> EXDatabaseManager.getInstance().getImage(peer.deviceId) != null);

            list.getChildAt(0).performClick();
            Intent viewer = shadowOf(main).getNextStartedActivity();
            assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
            Device device = Device.fromBundle(viewer.getExtras());
            assertNotNull(device);
            assertEquals(peer.deviceId, device.deviceId);
            // A non-zero sessionId shows the live-view intent carries a peer that is online.
            assertTrue(device.sessionId != 0);

            list.getChildAt(0).findViewById(R.id.button_device_events).performClick();
            Intent events = shadowOf(main).getNextStartedActivity();
            assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
            assertEquals(peer.deviceId, Device.fromBundle(events.getExtras()).deviceId);
            list.getChildAt(0).findViewById(R.id.button_device_settings).performClick();
            // Idling the main looper runs the pending fragment transaction before the top fragment
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            androidx.fragment.app.Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
            assertTrue(settings instanceof com.galdarix.scamera.settings.DeviceSettingFragment);
            assertEquals(peer.deviceId, settings.requireArguments().getString("deviceId"));

            // Only phones in the camera role are listed.
            main.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View empty = main.findViewById(R.id.viewer_empty);
            // While the peer is listed the empty view is hidden; once the role change removes the
            // row it must become visible.
            assertEquals(View.GONE, empty.getVisibility());
            peer.http("device/role", Collections.singletonMap("mode", RoleMode.Viewer.ordinal()), ResponseUpdateCameraRole.class);
            waitFor("row gone", () -> empty.getVisibility() == View.VISIBLE);
        }
    }
}
