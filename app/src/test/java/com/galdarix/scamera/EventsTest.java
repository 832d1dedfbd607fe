/*
 * Checks the recorded-event screens end to end: a viewer signs in, a second PeerPhone of the same
 * account logs in as the camera, and videos are placed either as local files in DCIM/CCCamera or
 * as Drive uploads whose metadata the camera registers with the server. The tests then walk
 * EventsActivity with its day headers and hour groups, EventGridActivity with one hour's cells and
 * EventPlayerActivity, each built from the intent the previous screen started. setUp must run
 * first, since it fills email, hash, camera, main and dir, which the file, Drive and metadata
 * helpers all read. Deletions are checked on disk, in Drive through a 404, and in the server's
 * metadata.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.EventMetadata;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.protocol.RequestGetEventMetadataBulk;
import com.galdarix.scamera.protocol.ResponseGetEventMetadataBulk;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventsTest extends AppTest {
    /**
     * Fields filled by setUp and shared by the helpers; they hold one test's account, camera phone
     * and video folder.
     */
    MainActivity main;
    PeerPhone camera;
    String email, hash;
    File dir;

    /** Signs the app in; the account's camera phone logs in too. Returns the camera's device bundle. */
    Bundle setUp(String email) throws IOException {
        this.email = email;
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        // The camera phone authenticates with a fresh ID token of the same Firebase user, so both
        // phones belong to one account.
        camera = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        camera.login();
        // Local files and Drive names carry this hashed id; the files with the other hash in the
        // first test show that only names with the device's hash are listed.
        hash = DeviceUtil.getHashedDeviceId(camera.deviceId);
        // Videos live in the public DCIM/CCCamera folder; mkdirs must run before local() writes
        // into it.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera");
        dir.mkdirs();
        // The bundle describes the camera as a Device named Porch, and that name is what the
        // events toolbar shows outside edit mode.
        Device device = new Device();
        device.deviceId = camera.deviceId;
        device.name = "Porch";
        return Device.toBundle(device);
    }

    File local(String hash, long time) throws IOException {
        // Names follow VID_<time>_<hash>.mp4 and the content is just three bytes; setLastModified
        // sets the time that the day headers and grid times are compared against.
        File f = new File(dir, "VID_" + time + "_" + hash + ".mp4");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        f.setLastModified(time);
        return f;
    }

    static Drive drive(String email) {
        // Each request carries a bearer token built from the email, and the root URL sends every
        // Drive call to server.baseUrl().
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                r -> r.getHeaders().setAuthorization("Bearer drive-" + email)).setRootUrl(server.baseUrl()).build();
    }

    /** Uploads to the account's Drive in one multipart request, as the camera phone does. */
    static com.google.api.services.drive.model.File upload(String email, String name, byte[] data) throws IOException {
        Drive.Files.Create create = drive(email).files().create(new com.google.api.services.drive.model.File()
                .setName(name).setMimeType("video/mp4"), new ByteArrayContent("video/mp4", data));
        // Direct upload sends metadata and bytes in one multipart request rather than opening a
        // resumable session.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        return create.execute();
    }

    /** A segment as the camera phone records it: uploaded to Drive, then registered with a 7x5 thumbnail. */
    com.google.api.services.drive.model.File record(String name) throws IOException {
        com.google.api.services.drive.model.File f = upload(email, name, new byte[]{4, 5, 6, 7});
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A blank 7x5 bitmap compressed to JPEG at quality 70 becomes the thumbnail; its width of
        // 7 is checked later on the list row.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, jpg);
        EventMetadata m = new EventMetadata();
        m.fileId = f.getId();
        m.thumbnail = Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP);
        // 32000 ms is expected to show on the row as "32s".
        m.durationMillis = 32000;
        // Registers the metadata through the camera phone's HTTP call; the response body is not
        // inspected.
        camera.http("event/metadata/add", m, JsonObject.class);
        return f;
    }

    /**
     * Asks the server for the metadata of a single file id; an empty list means its entry has been
     * removed.
     */
    List<EventMetadata> metadata(String fileId) throws IOException {
        RequestGetEventMetadataBulk req = new RequestGetEventMetadataBulk();
        req.fileIds = Collections.singletonList(fileId);
        return camera.http("event/metadata/bulk", req, ResponseGetEventMetadataBulk.class).metadataList;
    }

    static boolean inDrive(String email, String id) throws IOException {
        try {
            drive(email).files().get(id).execute();
            return true;
        } catch (GoogleJsonResponseException e) {
            // Any status other than 404 fails the test rather than being counted as absent.
            assertEquals(404, e.getStatusCode());
            return false;
        }
    }

    /** Chooses the account in the stand-in Google account picker the host started for a result. */
    static void pickGoogleAccount(Activity host, String email) {
        // Takes the sign-in intent the host started for a result, runs the picker activity on it,
        // then feeds the picker's result code and intent back to the host.
        Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
        SignInHubActivity picker = Robolectric.buildActivity(SignInHubActivity.class, i).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(form.getChildCount() - 2)).setText(email);
        form.getChildAt(form.getChildCount() - 1).performClick();
        shadowOf(host).receiveResult(i, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    EventsActivity open(Bundle device) {
        NavigationHelper.openEventsActivity(main, device);
        // The events activity is built from the intent that openEventsActivity started on main, so
        // it receives the device bundle through the intent extras.
        return Robolectric.buildActivity(EventsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Opens the events list and signs in to Google Drive at its prompt. */
    EventsActivity openSignedIn(Bundle device) {
        EventsActivity events = open(device);
        // The Drive prompt appears when the list opens; confirming it starts the Google sign-in
        // that pickGoogleAccount completes.
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        pickGoogleAccount(events, email);
        return events;
    }

    ActivityController<EventPlayerActivity> player(String id, String name, boolean local) {
        // The fixed value is passed as the event's timestamp, which the player shows formatted in
        // its time view.
        NavigationHelper.openEventPlayerActivity(main, id, name, local, 1700000000000L);
        return Robolectric.buildActivity(EventPlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static String text(ViewGroup list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Waiting on an always-true condition gives work queued by the click a chance to run
        // before the caller checks the result.
        waitFor("idle", () -> true);
    }

    /**
     * Truncates to the start of the hour in the default time zone; for example 14:37:12.500
     * becomes 14:00:00.000 of the same day.
     */
    static long hourStart(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static String day(long t) {
        // Year-month-day followed by the short weekday name in the default locale, the format the
        // day headers are compared against.
        return new SimpleDateFormat("yyyy-MM-dd (E)", Locale.getDefault()).format(new Date(t));
    }

    @Test
    public void localAndDriveVideosGroupByHourUnderDayHeadersAndMultiDeleteRemovesFilesAndMetadata() throws Exception {
        Bundle device = setUp("eve@example.com");
        // Two Drive videos: one with this camera's hash, and one with another hash that must not
        // be listed.
        com.google.api.services.drive.model.File cloud = record("VID_1_" + hash + ".mp4");
        record("VID_2_0badf00d.mp4");
        // hour is the start of the cloud video's creation hour, so sameHour joins its group, while
        // dayBefore, 86400000 ms (one day) earlier, lands under another day header.
        long hour = hourStart(cloud.getCreatedTime().getValue());
        File sameHour = local(hash, hour);
        File dayBefore = local(hash, hour - 86400000L);
        // A local file with the other hash in the same hour, which must also stay out of the
        // counts.
        local("0badf00d", hour);

        EventsActivity events = open(device);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(events.getString(R.string.google_drive_title), ((TextView) prompt.findViewById(R.id.title_text)).getText().toString());
        click(prompt, R.id.confirm_button);
        pickGoogleAccount(events, email);

        RecyclerView list = events.findViewById(R.id.event_list);
        // Four rows: the header and hour group for the cloud video plus sameHour, with a count of
        // 2, then the header and group for dayBefore, with a count of 1; the newer day comes
        // first.
        waitFor("rows", () -> list.getChildCount() == 4);
        assertEquals(day(cloud.getCreatedTime().getValue()), text(list, 0, R.id.event_header_date));
        assertEquals(events.getString(R.string.event_count, 2), text(list, 1, R.id.event_count));
        assertEquals(day(dayBefore.lastModified()), text(list, 2, R.id.event_header_date));
        assertEquals(events.getString(R.string.event_count, 1), text(list, 3, R.id.event_count));
        // the camera's thumbnail and duration, from the server's metadata
        waitFor("server metadata", () -> "32s".equals(text(list, 1, R.id.duration)));
        ImageView thumb = list.getChildAt(1).findViewById(R.id.thumbnail);
        assertEquals(7, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // A long press enters edit mode with that hour group selected; menu item 1 is the delete
        // action, confirmed in the dialog that follows.
        list.getChildAt(1).performLongClick();
        Toolbar bar = events.findViewById(R.id.toolbar);
        assertEquals("1 " + events.getString(R.string.selected), bar.getTitle().toString());
        bar.getMenu().performIdentifierAction(1, 0);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        // Deleting one group removes both of its videos, so the toast counts 2 and only the older
        // day's two rows remain.
        waitFor("deleted", () -> events.getString(R.string.events_deleted, 2).equals(ShadowToast.getTextOfLatestToast())
                && list.getChildCount() == 2);
        assertEquals(day(dayBefore.lastModified()), text(list, 0, R.id.event_header_date));
        // The local file is gone, the Drive file answers 404 and its server metadata is empty,
        // while the other day's file is untouched.
        assertFalse(sameHour.exists());
        assertTrue(dayBefore.exists());
        assertFalse(inDrive(email, cloud.getId()));
        assertTrue(metadata(cloud.getId()).isEmpty());
        // Once the delete ends edit mode, the title is the device name again.
        assertEquals("Porch", bar.getTitle().toString());
    }

    @Test
    public void laterListsLocalVideosOnlyAndDeleteCountsOnlyFilesThatWentAway() throws Exception {
        Bundle device = setUp("finn@example.com");
        com.google.api.services.drive.model.File cloud = record("VID_1_" + hash + ".mp4");
        File video = local(hash, System.currentTimeMillis());
        EventsActivity events = open(device);
        // Choosing cancel at the Drive prompt skips sign-in, so only the local video is listed
        // even though a Drive file exists.
        click(ShadowDialog.getLatestDialog(), R.id.cancel_button);
        RecyclerView list = events.findViewById(R.id.event_list);
        waitFor("local row", () -> list.getChildCount() == 2);
        assertEquals(events.getString(R.string.event_count, 1), text(list, 1, R.id.event_count));

        // select, unselect: delete with nothing selected asks nothing
        Dialog before = ShadowDialog.getLatestDialog();
        list.getChildAt(1).performLongClick();
        list.getChildAt(1).performClick();
        Toolbar bar = events.findViewById(R.id.toolbar);
        assertEquals("0 " + events.getString(R.string.selected), bar.getTitle().toString());
        bar.getMenu().performIdentifierAction(1, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
        // back leaves edit mode first
        events.onBackPressed();
        // Back is consumed by edit mode: the activity stays open and the title returns to the
        // device name.
        assertFalse(events.isFinishing());
        assertEquals("Porch", bar.getTitle().toString());

        // the file went away meanwhile: nothing is counted, the Drive file's metadata stays
        list.getChildAt(1).performLongClick();
        // The file is removed after it was selected, so the delete finds nothing to remove and
        // reports 0.
        assertTrue(video.delete());
        bar.getMenu().performIdentifierAction(1, 0);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        waitFor("none deleted", () -> events.getString(R.string.events_deleted, 0).equals(ShadowToast.getTextOfLatestToast()));
        // With its only group gone, the list is empty and tv_empty is shown.
        waitFor("empty", () -> events.findViewById(R.id.tv_empty).getVisibility() == android.view.View.VISIBLE);
        // Since sign-in was skipped, the Drive file was never part of the selection, so its single
        // metadata entry is left alone.
        assertEquals(1, metadata(cloud.getId()).size());
    }

    @Test
    public void driveVideosPastTheFirstPageAreListed() throws Exception {
        Bundle device = setUp("joy@example.com");
        // 101 uploads all land in one hour group, and the row must count every one of them, which
        // requires the Drive listing to follow past its first page.
        for (int i = 0; i < 101; i++)
            upload(email, "VID_" + i + "_" + hash + ".mp4", new byte[]{1});
        RecyclerView list = openSignedIn(device).findViewById(R.id.event_list);
        waitFor("row", () -> list.getChildCount() == 2);
        assertEquals(main.getString(R.string.event_count, 101), text(list, 1, R.id.event_count));
    }

    @Test
    public void gridShowsOneHoursVideosAndATapOpensThePlayer() throws Exception {
        Bundle device = setUp("gus@example.com");
        long now = System.currentTimeMillis();
        // newer is now and older is the start of the same hour, so both share one group; the third
        // file, a day earlier, forms its own group.
        File newer = local(hash, now), older = local(hash, hourStart(now));
        local(hash, hourStart(now) - 86400000L);
        EventsActivity events = open(device);
        click(ShadowDialog.getLatestDialog(), R.id.cancel_button);
        RecyclerView list = events.findViewById(R.id.event_list);
        waitFor("groups", () -> list.getChildCount() == 4);
        // Row 1 is the first hour group, right under its day header; tapping it starts the grid
        // for that hour.
        list.getChildAt(1).performClick();

        EventGridActivity grid = Robolectric.buildActivity(EventGridActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        RecyclerView cells = grid.findViewById(R.id.event_grid);
        // Cells are ordered newest first; times use a 12-hour format in the Korean locale, and the
        // toolbar shows the hour as HH:00.
        waitFor("cells", () -> cells.getChildCount() == 2);
        SimpleDateFormat time = new SimpleDateFormat("hh:mm:ss a", Locale.KOREA);
        assertEquals(time.format(new Date(newer.lastModified())), text(cells, 0, R.id.time));
        assertEquals(time.format(new Date(older.lastModified())), text(cells, 1, R.id.time));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:00", Locale.getDefault()).format(new Date(now)),
                ((Toolbar) grid.findViewById(R.id.toolbar)).getTitle().toString());

        // Tapping a cell starts the player with the file's absolute path as file_id and is_local
        // set to true.
        cells.getChildAt(1).performClick();
        Intent player = shadowOf(grid).getNextStartedActivity();
        assertEquals(EventPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), player.getStringExtra("file_id"));
        assertTrue(player.getBooleanExtra("is_local", false));

        // long press selects; delete asks, removes the file and the cell; the last one closes the grid
        cells.getChildAt(1).performLongClick();
        ((Toolbar) grid.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        waitFor("one cell", () -> cells.getChildCount() == 1);
        assertFalse(older.exists());
        // A long press then a tap on the same cell selects and unselects it, so the delete that
        // follows, with nothing selected, asks nothing and leaves the grid open.
        cells.getChildAt(0).performLongClick();
        cells.getChildAt(0).performClick();
        ((Toolbar) grid.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        assertFalse(grid.isFinishing());
        // In edit mode a plain tap selects the last cell again; deleting it empties the grid,
        // which finishes the activity.
        cells.getChildAt(0).performClick();
        ((Toolbar) grid.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        waitFor("grid closed", grid::isFinishing);
        assertFalse(newer.exists());
    }

    @Test
    public void playerPlaysALocalFileDownloadsADriveFileAndDeletesIt() throws Exception {
        Bundle device = setUp("hal@example.com");
        File video = local(hash, 1700000000000L);
        // The controller is kept so that the activity's lifecycle can be driven later.
        ActivityController<EventPlayerActivity> shown = player(video.getAbsolutePath(), video.getName(), true);
        EventPlayerActivity local = shown.get();
        Player exo = ((PlayerView) local.findViewById(R.id.player_view)).getPlayer();
        // A local file plays straight from its file Uri and is set to play as soon as it is ready.
        assertEquals(Uri.fromFile(video), exo.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(exo.getPlayWhenReady());
        // leaving the app and coming back builds the player again
        shown.pause().stop().restart().resume();
        // A different Player instance after the restart shows that the player was built again,
        // with the same media.
        Player again = ((PlayerView) local.findViewById(R.id.player_view)).getPlayer();
        assertNotSame(exo, again);
        assertEquals(Uri.fromFile(video), again.getCurrentMediaItem().localConfiguration.uri);
        // The fixed timestamp passed by player() is shown in the 12-hour format of the Korean
        // locale.
        assertEquals(new SimpleDateFormat("hh:mm:ss a", Locale.KOREA).format(new Date(1700000000000L)),
                ((TextView) local.findViewById(R.id.tv_time)).getText().toString());
        // Downloading a video that is already local only shows a toast.
        local.findViewById(R.id.btn_download).performClick();
        assertEquals(local.getString(R.string.already_downloaded), ShadowToast.getTextOfLatestToast());

        // a Drive video: list -> grid -> player
        com.google.api.services.drive.model.File cloud = record("VID_1_" + hash + ".mp4");
        // With the local copy deleted, the Drive video is the only item, so the list shows one
        // header and one group.
        assertTrue(video.delete());
        EventsActivity events = openSignedIn(device);
        RecyclerView list = events.findViewById(R.id.event_list);
        waitFor("row", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        EventGridActivity grid = Robolectric.buildActivity(EventGridActivity.class, shadowOf(events).getNextStartedActivity()).setup().get();
        RecyclerView cells = grid.findViewById(R.id.event_grid);
        waitFor("cell", () -> cells.getChildCount() == 1);
        cells.getChildAt(0).performClick();
        EventPlayerActivity player = Robolectric.buildActivity(EventPlayerActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        PlayerView view = player.findViewById(R.id.player_view);
        // The player for a Drive video is only set up some time after the activity is created, so
        // the test waits for it.
        waitFor("Drive player", () -> view.getPlayer() != null);

        player.findViewById(R.id.btn_download).performClick();
        waitFor("download", () -> player.getString(R.string.download_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The download lands in the CCCamera folder under the Drive file's name and holds exactly
        // the uploaded bytes.
        assertArrayEquals(new byte[]{4, 5, 6, 7}, Files.readAllBytes(new File(dir, cloud.getName()).toPath()));

        player.findViewById(R.id.btn_delete).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        // Confirming the delete finishes the player once the Drive file and its metadata are
        // removed.
        waitFor("deleted", player::isFinishing);
        assertEquals(player.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(inDrive(email, cloud.getId()));
        assertTrue(metadata(cloud.getId()).isEmpty());
    }

    @Test
    public void playerReportsMissingOrBrokenFilesNoGoogleAccountAndAFailedDelete() throws Exception {
        Bundle device = setUp("ida@example.com");
        String path = new File(dir, "VID_1_" + hash + ".mp4").getAbsolutePath();
        // A path in the folder that was never written gives a file-not-found toast naming that
        // path, and a player with no media item.
        EventPlayerActivity local = player(path, "VID_1.mp4", true).get();
        assertEquals(local.getString(R.string.file_not_found, path), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((PlayerView) local.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem());
        // The three-byte file exists but is not a valid video, so playback fails with a toast
        // starting "Playback error: ".
        File corrupt = local(hash, 1700000000000L);
        player(corrupt.getAbsolutePath(), corrupt.getName(), true);
        waitFor("playback error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback error: "));

        // A Drive id before any Drive sign-in: the player asks for a Google login, and both
        // download and delete report that the Drive service is not ready.
        EventPlayerActivity noAccount = player("abc", "VID_2.mp4", false).get();
        assertEquals(noAccount.getString(R.string.google_drive_login_prompt), ShadowToast.getTextOfLatestToast());
        noAccount.findViewById(R.id.btn_download).performClick();
        assertEquals(noAccount.getString(R.string.drive_service_not_ready), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means the next assertion can only pass if the delete raised its own
        // toast.
        ShadowToast.reset();
        noAccount.findViewById(R.id.btn_delete).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        assertEquals(noAccount.getString(R.string.drive_service_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(noAccount.isFinishing());

        // signed in, but the Drive file is gone: the delete fails and the screen stays
        com.google.api.services.drive.model.File cloud = record("VID_3_" + hash + ".mp4");
        // The file is deleted in Drive directly, so its server metadata remains.
        drive(email).files().delete(cloud.getId()).execute();
        // Signing in through the events screen makes the Drive service available to the player
        // opened next.
        openSignedIn(device);
        EventPlayerActivity gone = player(cloud.getId(), cloud.getName(), false).get();
        waitFor("Drive player", () -> ((PlayerView) gone.findViewById(R.id.player_view)).getPlayer() != null);
        gone.findViewById(R.id.btn_delete).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        // The failure toast carries the 404 status, and the metadata survives because the delete
        // stopped at Drive.
        waitFor("failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Delete failed: 404"));
        assertFalse(gone.isFinishing());
        assertEquals(1, metadata(cloud.getId()).size());
    }
}
