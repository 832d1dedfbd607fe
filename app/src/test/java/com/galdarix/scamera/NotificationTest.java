/*
 * Runs the app as a viewer on the same account as a PeerPhone that joins as a camera, and checks
 * what notifications and their intents do. Intents reach MainActivity either as the start intent
 * or through newIntent followed by idling the main looper. The activity then opens the events or
 * live view for the camera, or asks how long to mute it. Muting and turning off are checked from
 * the camera's side: the peer awaits a ReqFunc packet of type Notify, and WorkManager's test
 * driver runs the delayed unmute job. Push messages are fed straight into the messaging service
 * and checked through the shadow notification manager and the device list.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;
import java.util.List;

/** Opening a camera from a notification, muting and turning off its alerts, and push messages. */
public class NotificationTest extends AppTest {
    /**
     * Actions carried by the notification's two buttons; action() builds intents with them.
     */
    private static final String MUTE = "com.galdarix.scamera.ACTION_MUTE", OFF = "com.galdarix.scamera.ACTION_TURN_OFF_NOTI";
    /**
     * A controller rather than the activity, so tests can deliver new intents and drive the
     * lifecycle.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by signIn() and closed after each test.
     */
    private PeerPhone peer;

    /** Signs in as a viewer; returns the intent the main screen opens with. */
    private Intent signIn(String email) {
        // The role is set before login so the main screen opens as a viewer.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        Intent start = login(email);
        // The peer reuses the signed-in user's token, so the camera it plays belongs to the same
        // account and appears in this viewer's list.
        peer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        return start;
    }

    private MainActivity open(Intent start) {
        main = Robolectric.buildActivity(MainActivity.class, start).setup();
        // setup() returns before the home screen is in place; later steps need the viewer list.
        waitFor("home", () -> main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof ViewerFragment);
        return main.get();
    }

    private void cameraJoins() throws IOException {
        peer.login();
        // Joins in the camera role with the camera not open.
        peer.join(RoleMode.Camera.ordinal(), false);
    }

    private void listed() {
        // Intents naming a camera take effect only once the list has it.
        waitFor("camera listed", () -> main.get().deviceListViewModel.findDevice(peer.deviceId) != null);
    }

    private void deliver(Intent intent) {
        // newIntent models a notification reaching the running activity; idling runs the work it
        // posts.
        main.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent action(String action) {
        // Button intents carry the camera under device_id, while the content intents in the first
        // test use deviceId or OBJECT_MOVE.
        return new Intent(app, MainActivity.class).setAction(action).putExtra("device_id", peer.deviceId);
    }

    @After
    public void closePeer() throws IOException {
        // peer is null when a test failed before signIn.
        if (peer != null)
            peer.close();
    }

    @Test
    public void notificationOpensTheEventsOfACameraThatArrivesLaterAndTheLiveViewOfAKnownOne() throws Exception {
        Intent start = signIn("nora@example.com");
        // The notification names a camera the list does not have yet.
        MainActivity activity = open(start.putExtra(FCMProtocol.OBJECT_MOVE, peer.deviceId).putExtra("target_screen", "event"));
        // Nothing opens yet; the request is kept and acted on once the camera is listed.
        assertNull("not listed yet", shadowOf(activity).getNextStartedActivity());
        cameraJoins();
        listed();
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), events.getComponent().getClassName());
        assertEquals(peer.deviceId, Device.fromBundle(events.getExtras()).deviceId);

        // For a camera already listed, the live view opens at once.
        deliver(new Intent(app, MainActivity.class).putExtra("deviceId", peer.deviceId).putExtra("target_screen", "live"));
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(peer.deviceId, Device.fromBundle(live.getExtras()).deviceId);
    }

    @Test
    public void anAlertThatStartsANewProcessConnectsWithTheStoredLoginAndOpensTheLiveView() throws Exception {
        open(signIn("nell@example.com"));
        cameraJoins();
        listed();
        // The process ended after the alert was posted: no activity, no services, no signal flag.
        main.pause().stop().destroy();
        stopServices();
        // Reset to what a fresh process would hold.
        Const.USE_SIGNAL = false;
        ServiceController<SignalService> signal = bound(SignalService.class);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(FCMProtocol.OBJECT_MOVE, peer.deviceId).putExtra("target_screen", "live")).setup();
        signal.create(); // the service the activity bound comes up after it
        Intent[] live = new Intent[1];
        // The live view opens only after the new activity has connected; the array hands the
        // intent out of the lambda, because getNextStartedActivity removes what it returns.
        waitFor("live view", () -> (live[0] = shadowOf(main.get()).getNextStartedActivity()) != null);
        assertEquals(ViewerActivity.class.getName(), live[0].getComponent().getClassName());
        assertEquals(peer.deviceId, Device.fromBundle(live[0].getExtras()).deviceId);
    }

    private void notifySent(String value) {
        // The camera side sees mute and turn-off as a ReqFunc packet of type Notify whose value is
        // the new setting as text.
        ResponseReqFunc func = peer.await(SignalProtocol.ReqFunc, ResponseReqFunc.class);
        assertEquals(peer.deviceId, func.deviceId);
        assertEquals(FuncType.Notify.ordinal(), func.type);
        assertEquals(value, func.value);
    }

    private List<WorkInfo> unmutes() throws Exception {
        // get() blocks on the query's future; the tag ties unmute jobs to one camera.
        return WorkManager.getInstance(app).getWorkInfosByTag("MUTE_" + peer.deviceId).get();
    }

    /** Opens the mute question from the notification's action and answers with the given choice. */
    private void mute(int choice) {
        deliver(action(MUTE));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four durations are offered, and choice indexes them.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // Selects the item, then confirms with the positive button.
        dialog.getListView().performItemClick(null, choice, choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void muteForAnHourSendsNotifyOffAndTheUnmuteWorkerTurnsItBackOn() throws Exception {
        open(signIn("mia@example.com"));
        cameraJoins();
        listed();
        // Choice 0 is one hour, as the delay below shows.
        mute(0);
        notifySent("false");
        List<WorkInfo> work = unmutes();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(3600_000L, work.get(0).getInitialDelayMillis());
        // Marks the delay as elapsed so the worker runs now and turns notifications back on.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());
        notifySent("true");
        // Queried again, since a WorkInfo is a snapshot of the job's state.
        assertEquals(WorkInfo.State.SUCCEEDED, unmutes().get(0).getState());
    }

    @Test
    public void otherMuteChoicesAndTurnOffAndAnUnknownCamera() throws Exception {
        // Turned off from the notification while the app was not running: sent once the list has the camera.
        Intent start = signIn("max@example.com");
        cameraJoins();
        // The turn-off intent is the start intent here, and the camera joined before the list was
        // loaded.
        MainActivity activity = open(start.setAction(OFF).putExtra("device_id", peer.deviceId));
        notifySent("false");
        // The viewer's own copy of the camera is updated too.
        assertTrue(!activity.deviceListViewModel.findDevice(peer.deviceId).notify);

        mute(1);
        notifySent("false");
        // Choice 1 sets an eight-hour timer; it is the only job with this tag so far.
        assertEquals(8 * 3600_000L, unmutes().get(0).getInitialDelayMillis());
        // "Until on" cancels the timer and sets none.
        mute(3);
        notifySent("false");
        // Still one job, the earlier one now cancelled; no new one is added.
        assertEquals(1, unmutes().size());
        assertEquals(WorkInfo.State.CANCELLED, unmutes().get(0).getState());

        deliver(action(OFF));
        notifySent("false");
        // Turning off from the notification schedules no unmute either.
        assertEquals(1, unmutes().size());

        // A camera the list does not have gets no question.
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        deliver(new Intent(app, MainActivity.class).setAction(MUTE).putExtra("device_id", "gone"));
        // The same dialog object means no new one was shown.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void alertPushPostsANotificationWithItsActionsAndADataPushReachesTheList() throws Exception {
        MainActivity activity = open(signIn("pia@example.com"));
        cameraJoins();
        listed();
        // Created directly so messages can be handed to onMessageReceived without a real push.
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Neither a packet nor an alert: ignored. An image that cannot be fetched is left out.
        messaging.onMessageReceived(new RemoteMessage.Builder("server").addData("title", "?").build());
        assertEquals(0, notifications.size());
        messaging.onMessageReceived(new RemoteMessage.Builder("server").addData("deviceId", peer.deviceId)
                .addData("title", "Motion").addData("body", "Front door").addData("target_screen", "live")
                .addData("image_link", "http://localhost:1/none.webp").build());
        Notification alert = notifications.getAllNotifications().get(0);
        assertEquals("Motion", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door", alert.extras.getString(Notification.EXTRA_TEXT));
        // Two actions, mute then turn off, each carrying the camera under device_id.
        assertEquals(2, alert.actions.length);
        assertEquals(app.getString(R.string.mute_dialog_title), alert.actions[0].title.toString());
        assertEquals(app.getString(R.string.move_detect_noti_off), alert.actions[1].title.toString());
        assertEquals(MUTE, shadowOf(alert.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(peer.deviceId, shadowOf(alert.actions[1].actionIntent).getSavedIntent().getStringExtra("device_id"));

        // Tapping it opens the camera's live view and clears the notification.
        deliver(shadowOf(alert.contentIntent).getSavedIntent());
        assertEquals(ViewerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, notifications.size());

        // A data push with a protocol field is handled as a signal packet: protocol is the
        // SignalProtocol ordinal as text and data is its JSON payload.
        messaging.onMessageReceived(new RemoteMessage.Builder("server")
                .addData("protocol", Integer.toString(SignalProtocol.CameraOpen.ordinal()))
                .addData("data", "{\"deviceId\":\"" + peer.deviceId + "\",\"camOpened\":true}").build());
        RecyclerView list = activity.findViewById(R.id.viewer_list);
        // The single listed camera is row 0; its state text changes once the packet is applied.
        waitFor("camera on", () -> activity.getString(R.string.device_state_camera_on).equals(
                ((TextView) list.getChildAt(0).findViewById(R.id.device_state)).getText().toString()));
    }
}
