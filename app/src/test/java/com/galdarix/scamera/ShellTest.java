/*
 * Tests the app's main shell under Robolectric: server error and notice dialogs on the events and
 * sign-in screens, bottom navigation with back handling, and the switch between the camera and
 * viewer roles. The helpers build a signed-in main screen with the viewer role stored, then drive
 * it with taps that each drain the main looper, so fragment swaps and dialogs settle before any
 * assertion. Dialog checks read the latest shown dialog, so each step first waits for a dialog
 * other than the one it saw before. In the role test, a peer phone joined to the same account
 * observes the role this device reports to the signal server.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.settings.MainSettingsFragment;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.net.ServerSocket;

import cn.pedant.SweetAlert.SweetDialog;

/** Server notices, the main shell and the role switch. */
public class ShellTest extends AppTest {

    /**
     * Stores the viewer role before the activity is built so the main screen opens on the device
     * list, then polls until a ViewerFragment fills the holder; login(email) supplies the start
     * intent.
     */
    private MainActivity home(String email) {
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        waitFor("home", () -> holder(main) instanceof ViewerFragment);
        return main;
    }

    /**
     * Returns null until the first fragment transaction has committed.
     */
    private static Fragment holder(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /**
     * Idling after the click runs posted work such as fragment transactions and dialog shows, so
     * the caller sees their result.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog must show this message; its confirm button is pressed. */
    private static void confirm(Context context, int message) {
        // Dialogs are shown from posted callbacks, so without this idle getLatestDialog could
        // still return the previous dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the app's dialog is a SweetDialog; any other dialog class fails here
        // with a ClassCastException.
        SweetDialog dialog = (SweetDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(message), dialog.getContentText());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void maintenanceForcedUpdateAndNetworkErrorRepliesShowTheirDialogs() throws Exception {
        // A real network failure: the events screen asks for a local video's metadata while the server is down.
        File videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera");
        // The mkdirs result is ignored because the folder may already exist.
        videos.mkdirs();
        // The || also accepts a file that is already there, since createNewFile returns false in
        // that case.
        assertTrue(new File(videos, "VID_1.mp4").createNewFile() || new File(videos, "VID_1.mp4").exists());
        int closed;
        // Binding port 0 picks a free port, and closing it at once leaves a port that refuses
        // connections, which gives a real connection failure rather than a faked reply.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        HelperUtil.set(Const.SERVER_URL, "http://localhost:" + closed + "/");
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        SweetDialog drivePrompt = (SweetDialog) ShadowDialog.getLatestDialog();
        // Tapping the first prompt's negative button lets the screen go on; the next dialog
        // expected is the network error.
        tap(drivePrompt.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The check is by identity, so the wait ends only once a dialog other than the prompt has
        // been shown.
        waitFor("network error", () -> ShadowDialog.getLatestDialog() != drivePrompt);
        confirm(events, R.string.alert_net_error_message);
        assertTrue(events.isFinishing());
        // A timeout is taken for server maintenance.
        events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        // No request is made here: a net-error broadcast carrying a timeout class name is sent
        // directly, and the screen must map it to the maintenance message rather than the generic
        // network error.
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NET_ERROR, "com.android.volley.TimeoutError");
        confirm(events, R.string.alert_server_maintenance_message);
        assertTrue(events.isFinishing());

        // The server answers the login with a notice; confirming opens the link and closes the screen.
        HelperUtil.set(Const.SERVER_URL, server.baseUrl());
        ShadowChoreographer.setPaused(true); // frames only as the clock moves: the sign-in spinner keeps turning
        // Creates the account that the sign-in screen signs into on its own, with no taps.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("nina@example.com", "secret1");
        // Each sign-in screen is destroyed when done: its spinner would turn on in later tests,
        // whose idle() would then never end.
        ActivityController<LoginActivity> login;
        // Keeps the current latest dialog so the wait below ends only when a new one appears; the
        // maintenance dialog is kept the same way before the update case.
        Dialog timeout = ShadowDialog.getLatestDialog();
        try {
            server.maintenanceLink = "https://status.example.com/";
            login = Robolectric.buildActivity(LoginActivity.class).setup();
            waitFor("maintenance", () -> ShadowDialog.getLatestDialog() != timeout);
        } finally {
            // Reset in finally so a timed-out wait still leaves the fake server answering logins
            // normally for other tests.
            server.maintenanceLink = null;
        }
        confirm(login.get(), R.string.alert_server_maintenance_message);
        // Confirming must start an activity whose data is exactly the link the server sent.
        assertEquals("https://status.example.com/", shadowOf(login.get()).getNextStartedActivity().getDataString());
        assertTrue(login.get().isFinishing());
        login.destroy();
        Dialog maintenance = ShadowDialog.getLatestDialog();
        try {
            // A minimum version set on the fake server makes its login reply demand an update; it
            // is reset to 0 in finally.
            server.minVersionCode = 41;
            login = Robolectric.buildActivity(LoginActivity.class).setup();
            waitFor("update", () -> ShadowDialog.getLatestDialog() != maintenance);
        } finally {
            server.minVersionCode = 0;
        }
        confirm(login.get(), R.string.alert_need_update_message);
        // The update confirmation opens the store page for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(login.get()).getNextStartedActivity().getDataString());
        login.destroy();
    }

    @Test
    public void bottomNavigationSwitchesScreensAndBackOnTheDeviceListAsksToExit() {
        MainActivity main = home("sol@example.com");
        Fragment list = holder(main);
        tap(main.findViewById(R.id.nav_home));
        // Tapping the already selected home tab must not replace the fragment, hence the identity
        // check.
        assertSame("home again keeps the list", list, holder(main));
        tap(main.findViewById(R.id.nav_storage));
        assertTrue(holder(main) instanceof StorageFragment);
        tap(main.findViewById(R.id.nav_menu));
        assertTrue(holder(main) instanceof MainSettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        // Back on a tab goes home, back at home asks before leaving.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder(main) instanceof ViewerFragment);
        // A second back press, now on the home list, opens the exit question instead of leaving.
        main.getOnBackPressedDispatcher().onBackPressed();
        SweetDialog exit = (SweetDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_dialog_desc), exit.getContentText());
        // The negative button only dismisses the dialog; the activity keeps running.
        tap(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        // A third back press shows the same question again, and confirming it finishes the
        // activity.
        confirm(main, R.string.exit_dialog_desc);
        assertTrue(main.isFinishing());
    }

    /** Taps the role chooser open, then the wanted role. */
    private static void choose(MainActivity main, RoleMode role) {
        // The chooser's children are indexed by RoleMode ordinal, and only the first two are
        // checked. Any visible child other than the target is tapped, which expands the chooser,
        // and then the target child is tapped.
        ViewGroup chooser = main.findViewById(R.id.role_selection_layout);
        for (int i = 0; i < 2; i++)
            if (chooser.getChildAt(i).getVisibility() == View.VISIBLE && i != role.ordinal())
                tap(chooser.getChildAt(i));
        tap(chooser.getChildAt(role.ordinal()));
    }

    /** Answers the system's permission question the way its screen does. */
    private void answer(MainActivity main, String permission, boolean grant) {
        // Robolectric records a runtime permission request as an activity started for a result;
        // the first requested name must be the expected permission.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(permission, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The grant is recorded before the result is delivered, so a later permission check agrees
        // with the result array.
        if (grant)
            shadowOf(app).grantPermissions(permission);
        // The reply copies the request intent and adds one result per requested name. RESULT_OK
        // carrying PERMISSION_DENIED models the user refusing in the system dialog.
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK,
                new Intent(ask).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes LoginDevice messages from the peer one by one and skips any for other devices until
     * one carries this device's id, then checks the role it reports. It blocks for as long as
     * peer.await does.
     */
    private static void roleSeen(PeerPhone peer, int role) {
        Device device;
        do
            device = peer.await(SignalProtocol.LoginDevice, ResponseLoginDevice.class).device;
        while (!device.deviceId.equals(DeviceUtil.getDeviceId()));
        assertEquals(role, device.role);
    }

    @Test
    public void choosingCameraAsksPermissionsSendsTheRoleAndShowsTheCameraAndViewerGoesHome() throws Exception {
        MainActivity main = home("rita@example.com");
        bindable(CameraService.class);
        // Overlay drawing and the battery-optimization exemption are granted beforehand, so the
        // only requests answered below are for the camera and audio permissions.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The peer signs in with a freshly fetched ID token of the same account;
        // try-with-resources closes it when the test ends.
        try (PeerPhone peer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken())) {
            peer.login();
            peer.join(RoleMode.Viewer.ordinal(), false);

            // Refusing the camera permission keeps the viewer role.
            choose(main, RoleMode.Camera);
            // After the refusal the holder must still show the viewer list.
            answer(main, Manifest.permission.CAMERA, false);
            assertTrue(holder(main) instanceof ViewerFragment);

            choose(main, RoleMode.Camera);
            answer(main, Manifest.permission.CAMERA, true);
            // Audio is asked for only after the camera permission is granted, in that order.
            answer(main, Manifest.permission.RECORD_AUDIO, true);
            // The new role has to reach the server, as seen by the peer, before the camera screen
            // is checked.
            roleSeen(peer, RoleMode.Camera.ordinal());
            waitFor("camera screen", () -> holder(main) instanceof CameraFragment);
            // The chosen role is also kept in preferences; -1 would mean nothing is stored.
            assertEquals(RoleMode.Camera.ordinal(), HelperUtil.getInt(Const.ROLE, -1));

            choose(main, RoleMode.Viewer);
            roleSeen(peer, RoleMode.Viewer.ordinal());
            waitFor("home", () -> holder(main) instanceof ViewerFragment);
            assertEquals(RoleMode.Viewer.ordinal(), HelperUtil.getInt(Const.ROLE, -1));
        }
    }
}
