/*
 * Drives the app as a camera with synthetic frames and checks what motion detection does. It
 * covers when a report is made, how often a push image is stored, whether a video segment is
 * recorded and registered, and how settings, whole-picture changes and AI detections change that.
 * Reports are counted by a local broadcast receiver that camera() registers. motion() compares the
 * count before and after feeding frames, so each check sees only reports caused by its own frames.
 * Server-side results are read back from files under serverData or through a PeerPhone signed in
 * as the same account.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.RequestGetEventMetadataBulk;
import com.galdarix.scamera.protocol.ResponseGetEventMetadataBulk;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class MotionTest extends AppTest {
    /**
     * Incremented by the receiver that camera() registers; motion() snapshots it before feeding
     * frames so only reports arriving afterwards count.
     */
    private final AtomicInteger motions = new AtomicInteger();
    /**
     * Main screen opened by camera(); the box test draws its overlay view.
     */
    private MainActivity main;

    /** The app as a camera; motion reports (ACTION_NOTIFY_MOTIONDETECTED) are counted. */
    private void camera(String email) {
        main = CameraScreenTest.openCamera(this, email).get();
        // Motion reports arrive as ACTION_FCM_DATA local broadcasts; the ACTION extra tells them
        // apart from other data pushes, which are not counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (FCMProtocol.ACTION_NOTIFY_MOTIONDETECTED.equals(intent.getStringExtra(FCMProtocol.ACTION)))
                    motions.incrementAndGet();
            }
        }, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
    }

    /**
     * Same as the three-argument form with nothing run before each frame.
     */
    private boolean motion(boolean whole, long ms) {
        return motion(whole, ms, () -> { });
    }

    /**
     * Feeds frames for up to ms, the top-left quarter (or the whole picture) turning dark and bright, running
     * eachFrame before each; true once motion is reported.
     */
    private boolean motion(boolean whole, long ms, Runnable eachFrame) {
        int n = motions.get();
        // Wall-clock deadline checked inside the loop, so the feed ends on time without relying on
        // waitFor's own timeout.
        long end = System.currentTimeMillis() + ms;
        waitFor("frames", () -> {
            eachFrame.run();
            // Brightness flips every 250 ms of wall time: at 1000 ms, 1000 / 250 = 4 is even and
            // gives 200; at 1300 ms, 5 is odd and gives 40.
            int l = System.currentTimeMillis() / 250 % 2 == 0 ? 200 : 40;
            // With whole false the first value stays at 40 and only the quarter changes; with
            // whole true both follow l, so the entire frame changes at once.
            CameraScreenTest.frame(whole ? l : 40, l);
            // Returning true at the deadline ends waitFor without failing, so a run with no report
            // just returns false below.
            return motions.get() > n || System.currentTimeMillis() > end;
        });
        return motions.get() > n;
    }

    /**
     * Detections the AI detector reports for every frame fed, so a run that starts after the report also keeps
     * the box: {top, left, bottom, right, label index, score}.
     */
    private boolean detect(float... d) {
        // The detections are set again before every frame, so whichever frame the detector runs on
        // sees the same single box, label and score.
        return motion(false, 1500, () -> Interpreter.setNextDetections(new float[][]{{d[0], d[1], d[2], d[3]}}, new float[]{d[4]}, new float[]{d[5]}));
    }

    private static long images() {
        // createDirectories lets the walk start on a server that has stored nothing yet, giving 0
        // instead of an exception.
        try (Stream<Path> s = Files.walk(Files.createDirectories(serverData.resolve("images")))) {
            return s.filter(p -> p.toString().endsWith(".webp")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void motionPushesOneImagePerMinuteAndRecordsA32sSegment() throws Exception {
        // Saving video is turned on before the camera opens so a VID_ file can appear.
        HelperUtil.setPrefernceToBoolean(R.string.save_video_key, true);
        camera("cam8@example.com");
        // Baseline count, since images already stored on the server must not be counted.
        long images = images();
        // Eight seconds of flashing right after opening go unreported; the next five seconds reach
        // past the hold-off and must be reported.
        assertFalse("held off for 10 s after the camera opened", motion(false, 8000));
        assertTrue(motion(false, 5000));
        waitFor("push image", () -> images() == images + 1);
        File[] videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera")
                .listFiles((dir, name) -> name.startsWith("VID_") && name.endsWith(".mp4"));
        // Exactly one mp4 means the report started one recording.
        assertEquals(1, videos.length);

        // A second report within the same minute; the extra second of frames gives a late push
        // time to land before the count is checked.
        assertTrue(motion(false, 5000));
        motion(false, 1000);
        assertEquals("one push image a minute", images + 1, images());

        // The peer uses the camera account's own ID token, so it can query that account's event
        // metadata.
        PeerPhone peer = new PeerPhone(FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).getResult().getToken());
        peer.login();
        RequestGetEventMetadataBulk bulk = new RequestGetEventMetadataBulk();
        bulk.fileIds = Collections.singletonList(videos[0].getAbsolutePath());
        // While the segment is still recording, the server has no metadata for its path.
        assertEquals(0, peer.http("event/metadata/bulk", bulk, ResponseGetEventMetadataBulk.class).metadataList.size());
        // Advances the main looper's clock by a full recording length so the recording ends and
        // the segment can be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Const.REC_TIME_MS));
        waitFor("segment registered", () -> {
            try {
                return peer.http("event/metadata/bulk", bulk, ResponseGetEventMetadataBulk.class).metadataList.size() == 1;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    public void noMotionWhenThePhoneMovesOrDetectionIsOffNoPushWhenNotificationsAreOff() {
        camera("cam8r@example.com");
        long images = images();
        // Twelve seconds cover the hold-off and more, so silence here comes from the whole-picture
        // rule, not the delay.
        assertFalse("a change over the whole picture is the phone moving", motion(true, 12000));
        HelperUtil.setPrefernceToBoolean(R.string.detect_noti_key, false);
        // With push notifications off, motion is still reported, but no push image is stored.
        assertTrue(motion(false, 5000));
        motion(false, 1000);
        assertEquals(images, images());
        String[] videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera").list();
        // Save video was never turned on in this test; File.list returns null when the folder does
        // not exist.
        assertTrue("saving is off", videos == null || videos.length == 0);
        HelperUtil.setPrefernceToBoolean(R.string.camera_move_detect_key, false);
        // Turning camera_move_detect off stops the reports altogether.
        assertFalse(motion(false, 2000));
    }

    @Test
    public void withDriveOnThePushImageAndTheSegmentGoToDrive() {
        HelperUtil.setUseGoogleDrive(true);
        // The shadow account manager supplies the Google account that the sign-in picker offers.
        shadowOf(AccountManager.get(app)).addAccount(new Account("cam8d@example.com", "com.google"));
        Intent signIn = GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        Activity picker = Robolectric.buildActivity(SignInHubActivity.class, signIn).setup().get();
        ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        // AI mode over the whole frame, so the box below can trigger a report.
        ai(null);
        camera("cam8d@example.com");
        assertTrue(detect(0.1f, 0.1f, 0.4f, 0.4f, 0, 0.9f));
        // Drive uploads show up as .json records under the account's folder; see drive().
        waitFor("image on Drive", () -> drive("IMG_") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Const.REC_TIME_MS));
        waitFor("segment on Drive", () -> drive("VID_") == 1);
    }

    private static long drive(String prefix) {
        try (Stream<Path> s = Files.walk(Files.createDirectories(serverData.resolve("drive").resolve("cam8d@example.com")))) {
            // A record counts when its text contains a quote directly followed by the prefix, that
            // is, a JSON string starting with it.
            return s.filter(p -> p.toString().endsWith(".json")).filter(p -> {
                try {
                    return Files.readString(p).contains("\"" + prefix);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** AI detection of people, in the given area (null: the whole frame). */
    private void ai(String area) {
        // commit() writes synchronously, so the settings are in place before camera() opens the
        // screen; putString with null removes the area key.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.detect_mode_key), "ai")
                .putStringSet(app.getString(R.string.detect_targets_key), Set.of("person"))
                .putString(app.getString(R.string.detection_area_key), area).commit();
    }

    @Test
    public void aiDetectionOfAChosenTargetIsBoxedWhereThePreviewShowsIt() {
        ai(null);
        camera("cam9@example.com");
        assertTrue(detect(0.1f, 0.1f, 0.4f, 0.4f, 0, 0.9f));
        // The preview fits the 16:9 frame (the quality's format) into a 320x349 view: 320x180 from y = 84.5.
        List<RectF> boxes = new ArrayList<>();
        // A Canvas subclass reports the view size and records every drawRect(RectF) call instead
        // of drawing; the first recorded rectangle is the detection box.
        main.findViewById(R.id.overlay_view).draw(new Canvas() {
            @Override
            public int getWidth() {
                return 320;
            }

            @Override
            public int getHeight() {
                return 349;
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                boxes.add(rect);
            }
        });
        Rect box = new Rect();
        boxes.get(0).round(box);
        // x runs 0.1 * 320 = 32 to 0.4 * 320 = 128; y runs 84.5 + 0.1 * 180 = 102.5 to 84.5 + 0.4
        // * 180 = 156.5, which round to 103 and 157.
        assertEquals(new Rect(32, 103, 128, 157), box);
    }

    @Test
    public void aiDetectionIgnoresOtherClassesWeakScoresAndBoxesOutsideTheArea() {
        // The area is the bottom-right quarter, given as four fractions of the frame.
        ai("0.5,0.5,1.0,1.0");
        camera("cam9r@example.com");
        assertFalse("outside the area", detect(0.1f, 0.1f, 0.4f, 0.4f, 0, 0.9f));
        // Label index 16 is not the person target chosen by ai().
        assertFalse("a dog", detect(0.6f, 0.6f, 0.9f, 0.9f, 16, 0.9f));
        assertFalse("score under 0.5", detect(0.6f, 0.6f, 0.9f, 0.9f, 0, 0.4f));
    }
}
