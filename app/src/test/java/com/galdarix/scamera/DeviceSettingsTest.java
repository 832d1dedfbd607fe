/*
 * Tests the per-device settings screen a viewer opens for a listed camera: each change reaching
 * the camera as a ReqFunc signal, deletion, renaming, the offline and shared variants, and sharing
 * with other accounts. Each test begins with start, which signs this phone in as a viewer and has
 * a PeerPhone of the same account join as a camera, and then opens the settings from that row.
 * Peers made through peer are kept in a list and closed after each test. Sharing runs through
 * openShare and invite, which drive the invite row and its email dialog, with server replies
 * observed through local broadcasts.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.model.DeviceSettingParam;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.RequestShareCamera;
import com.galdarix.scamera.protocol.ResponseCameraStop;
import com.galdarix.scamera.protocol.ResponseLogoutDevice;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseShareCamera;
import com.galdarix.scamera.settings.DeviceSettingFragment;
import com.galdarix.scamera.ui.fragment.NameEditFragment;
import com.galdarix.scamera.ui.fragment.ShareCameraFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A camera's device settings, renaming it and sharing it. */
public class DeviceSettingsTest extends AppTest {
    /**
     * Set by start; the helpers below read views and fragments from it, so start must run first.
     */
    MainActivity main;
    final List<PeerPhone> peers = new ArrayList<>();

    @After
    public void closePeers() throws IOException {
        for (PeerPhone p : peers)
            p.close();
    }

    PeerPhone peer(String token) throws IOException {
        // The peer is recorded before login, so it is still closed if login throws.
        PeerPhone p = new PeerPhone(token);
        peers.add(p);
        p.login();
        return p;
    }

    /** A viewer signs in; a camera of the same account joins and is listed. */
    PeerPhone start(String email) throws IOException {
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        waitFor("home", () -> top() instanceof ViewerFragment);
        // The camera peer uses this user's own ID token, which puts it on the same account as the
        // viewer.
        PeerPhone camera = peer(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        camera.join(RoleMode.Camera.ordinal(), true);
        // One row means only the camera that just joined is listed.
        waitFor("camera row", () -> list().getChildCount() == 1);
        return camera;
    }

    RecyclerView list() {
        return main.findViewById(R.id.viewer_list);
    }

    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    DeviceSettingFragment openSettings() {
        // Uses the first row; when this is called in these tests, that row is the camera joined by
        // start.
        list().getChildAt(0).findViewById(R.id.button_device_settings).performClick();
        waitFor("settings", () -> top() instanceof DeviceSettingFragment);
        return (DeviceSettingFragment) top();
    }

    void click(DeviceSettingFragment settings, int key) {
        settings.findPreference(main.getString(key)).performClick();
    }

    static void assertReqFunc(PeerPhone camera, FuncType type, String value) {
        // Waits for the next ReqFunc the camera receives and checks its function type by ordinal,
        // its value as text, and that it names this camera.
        ResponseReqFunc func = camera.await(SignalProtocol.ReqFunc, ResponseReqFunc.class);
        assertEquals(type.ordinal(), func.type);
        assertEquals(value, func.value);
        assertEquals(camera.deviceId, func.deviceId);
    }

    @Test
    public void settingsSendTheirChangesToTheCameraAndDeleteIt() throws Exception {
        PeerPhone camera = start("dora@example.com");
        DeviceSettingFragment settings = openSettings();
        assertEquals("Peer phone", settings.findPreference("camera_name").getSummary());

        click(settings, R.string.detect_noti_key);
        // A click on the notify switch sends its new state, false here.
        assertReqFunc(camera, FuncType.Notify, "false");
        click(settings, R.string.sensitivity_key);
        waitFor("levels", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertReqFunc(camera, FuncType.Sensitivity, "2");
        click(settings, R.string.camera_move_detect_key);
        assertReqFunc(camera, FuncType.MoveDetect, "false");
        // Without move detection, notification and sensitivity are locked.
        assertFalse(settings.findPreference(main.getString(R.string.detect_noti_key)).isEnabled());
        assertFalse(settings.findPreference(main.getString(R.string.sensitivity_key)).isEnabled());

        // Deletion goes through the dialog's confirm button; the camera then receives CameraStop
        // carrying this phone's Firebase id, and the viewer list comes back empty with a toast.
        settings.findPreference("device_del").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(HelperUtil.getFirebaseId(), camera.await(SignalProtocol.CameraStop, ResponseCameraStop.class).firebaseId);
        waitFor("camera gone", () -> top() instanceof ViewerFragment && list().getChildCount() == 0);
        assertEquals(main.getString(R.string.device_del_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameReachesTheServerAndTheSettingsTitle() throws Exception {
        start("ned@example.com");
        DeviceSettingFragment settings = openSettings();
        // Renaming opens NameEditFragment pre-filled with the current name; saving through the
        // menu returns to the same settings instance with the new name as title and summary, and
        // the list row follows after back.
        settings.findPreference("camera_name").performClick();
        waitFor("name edit", () -> top() instanceof NameEditFragment);
        EditText name = main.findViewById(R.id.edit_name);
        assertEquals("Peer phone", name.getText().toString());
        name.setText("Garage");
        shadowOf(main).clickMenuItem(R.id.action_name_save);

        waitFor("new title", () -> top() == settings && "Garage".equals(String.valueOf(main.getSupportActionBar().getTitle())));
        assertEquals("Garage", settings.findPreference("camera_name").getSummary());
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor("renamed row", () -> top() instanceof ViewerFragment && list().getChildCount() == 1
                && ((TextView) list().getChildAt(0).findViewById(R.id.device_name)).getText().toString().equals("Garage"));
    }

    @Test
    public void offlineAndSharedCamerasGetTheirScreensAndMistakesAreRefused() throws Exception {
        PeerPhone camera = start("olga@example.com");
        String me = HelperUtil.getString(Const.USERID);
        // Closing the camera peer takes it offline, which shows as a sessionId of 0 for that
        // device.
        camera.close();
        waitFor("offline", () -> main.deviceListViewModel.findDevice(camera.deviceId).sessionId == 0);
        DeviceSettingFragment settings = openSettings();
        // Offline settings omit move detection but still offer deletion.
        assertNull(settings.findPreference(main.getString(R.string.camera_move_detect_key)));
        assertNotNull(settings.findPreference("device_del"));

        // An empty name is refused on the spot.
        settings.findPreference("camera_name").performClick();
        waitFor("name edit", () -> top() instanceof NameEditFragment);
        EditText name = main.findViewById(R.id.edit_name);
        // A name of blanks counts as empty: the field shows the error and the screen stays open.
        name.setText("  ");
        shadowOf(main).clickMenuItem(R.id.action_name_save);
        waitFor("idle", () -> true);
        assertEquals(main.getString(R.string.name_edit_empty), String.valueOf(name.getError()));
        assertTrue(top() instanceof NameEditFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor("settings again", () -> top() == settings);

        // A delete that cannot reach the server keeps the camera and the screen.
        String[] error = new String[1];
        // Keeps the result text of the net-error broadcast; the failed deletion is observed only
        // through it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (FCMProtocol.ACTION_NET_ERROR.equals(intent.getStringExtra(FCMProtocol.ACTION)))
                    error[0] = intent.getStringExtra(FCMProtocol.RESULT);
            }
        }, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
        // Port 1 on localhost is used so the deletion request cannot reach a server.
        HelperUtil.set(Const.SERVER_URL, "http://localhost:1/");
        settings.findPreference("device_del").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor("network error", () -> error[0] != null);
        // After the failure the settings screen stays, the camera stays in the list and no
        // deletion toast appears.
        assertTrue(top() == settings);
        assertNotNull(main.deviceListViewModel.findDevice(camera.deviceId));
        assertNotEquals(main.getString(R.string.device_del_msg), ShadowToast.getTextOfLatestToast());

        // A camera shared by another account gets the read-only screen.
        HelperUtil.set(Const.SERVER_URL, server.baseUrl());
        // A camera owned by a different account, which its owner shares over HTTP to this phone's
        // email.
        PeerPhone owner = peer(PeerPhone.account("olga-owner@example.com"));
        RequestShareCamera share = new RequestShareCamera();
        share.email = "olga@example.com";
        // The database id of the owner's first joined device is the one shared.
        share.deviceDbId = owner.join(RoleMode.Camera.ordinal(), true).devices.get(0).id;
        owner.http("device/share", share, Object.class);
        waitFor("shared camera", () -> main.deviceListViewModel.findDevice(owner.deviceId) != null);
        // The listed device carries another user id, which marks it as shared rather than owned.
        assertNotEquals(me, main.deviceListViewModel.findDevice(owner.deviceId).userId);
        DeviceSettingParam param = new DeviceSettingParam();
        param.deviceId = owner.deviceId;
        param.isOnline = true;
        // Opened directly from a DeviceSettingParam bundle naming the shared device as online.
        NavigationHelper.openDeviceSettingFragment(main.getSupportFragmentManager(), DeviceSettingParam.toBundle(param));
        waitFor("shared settings", () -> top() instanceof DeviceSettingFragment && top() != settings);
        DeviceSettingFragment shared = (DeviceSettingFragment) top();
        // The shared screen shows the name without letting it be picked, and hides deletion and
        // notification.
        assertFalse(shared.findPreference("camera_name").isSelectable());
        assertNull(shared.findPreference("device_del"));
        assertNull(shared.findPreference(main.getString(R.string.detect_noti_key)));
    }

    /**
     * Opens the camera's share screen from its settings and returns the user list, whose last row
     * is the invite row.
     */
    RecyclerView openShare() {
        openSettings().findPreference("camera_share").performClick();
        waitFor("share", () -> top() instanceof ShareCameraFragment);
        return main.findViewById(R.id.recycler_view);
    }

    /** Types the email into the invite row's dialog and confirms. */
    static void invite(RecyclerView users, String email) {
        // Clicks the last child, the invite row; the dialog's custom view is the email field.
        users.getChildAt(users.getChildCount() - 1).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String row(RecyclerView users, int i, int id) {
        return ((TextView) users.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void shareAddsTheOneMatchingAccountAndRemovesIt() throws Exception {
        PeerPhone camera = start("sara@example.com");
        PeerPhone tom = peer(PeerPhone.account("tom@example.com"));
        RecyclerView users = openShare();
        // Before anyone is added, only the invite row is present.
        assertEquals(1, users.getChildCount());
        invite(users, "tom@example.com");
        waitFor("tom listed", () -> users.getChildCount() == 2);
        // Added users are listed above the invite row, at index 0.
        assertEquals("tom@example.com", row(users, 0, R.id.share_email));
        // The invited account's own join result includes this camera, so the share reached the
        // server.
        assertTrue(tom.join(RoleMode.Viewer.ordinal(), false).devices.stream().anyMatch(d -> d.deviceId.equals(camera.deviceId)));

        // Clicking a user row and confirming removes the share; that account is then sent
        // LogoutDevice for this camera.
        users.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor("tom removed", () -> users.getChildCount() == 1);
        assertEquals(camera.deviceId, tom.await(SignalProtocol.LogoutDevice, ResponseLogoutDevice.class).deviceId);
    }

    @Test
    public void shareRefusesABadEmailReportsNoMatchAndPicksAmongSeveral() throws Exception {
        PeerPhone camera = start("uma@example.com");
        peer(PeerPhone.account("vic@example.com"));
        // A second login with the same email and provider google.com, so an invite to this address
        // matches two accounts.
        String json = "{\"uid\":\"g-vic\",\"email\":\"vic@example.com\",\"name\":\"Vic\",\"provider\":\"google.com\"}";
        peer("stub." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        RecyclerView users = openShare();
        int[] replies = new int[1];
        // Counts each reply broadcast whose action is the simple name of ResponseShareCamera, to
        // tell which invites reached the server.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ResponseShareCamera.class.getSimpleName().equals(intent.getStringExtra(FCMProtocol.ACTION)))
                    replies[0]++;
            }
        }, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));

        // An address whose domain has no dot; the final count shows it drew no server reply.
        invite(users, "vic@example");
        waitFor("idle", () -> true);

        // No account matches this address, so the snackbar shows the not-found message.
        invite(users, "nobody@example.com");
        waitFor("not found", () -> {
            View bar = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && ((TextView) bar).getText().toString().equals(main.getString(R.string.not_found_email));
        });

        invite(users, "vic@example.com");
        // Two matching accounts bring up a pick dialog with two entries.
        waitFor("pick dialog", () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, pick.getListView().getCount());
        // Picks whichever entry mentions google.com, since the order of the two entries is not
        // fixed here.
        int google = String.valueOf(pick.getListView().getItemAtPosition(0)).contains("google.com") ? 0 : 1;
        pick.getListView().performItemClick(null, google, google);
        waitFor("vic listed", () -> users.getChildCount() == 2);
        assertEquals("vic@example.com", row(users, 0, R.id.share_email));
        assertEquals("google.com", row(users, 0, R.id.share_provider));
        // The malformed address never reached the server: only the three requests above got a reply.
        assertEquals(3, replies[0]);
    }
}
