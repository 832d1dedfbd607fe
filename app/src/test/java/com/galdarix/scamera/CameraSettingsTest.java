/*
 * Robolectric tests for the camera settings screen and the detection-area screen, driven through
 * real preferences and touch events. The private helpers carry the shared work: area and setArea
 * read and write the detection-area string in default shared preferences, areaScreen builds the
 * area activity from an intent and waits for its selection view to be laid out, and drag replays a
 * down-move-up gesture. The first two tests reach the settings from MainActivity, while the area
 * tests start AreaSelectionActivity directly and compare the stored string afterwards.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.settings.CameraSettingsFragment;
import com.galdarix.scamera.ui.AreaSelectionActivity;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class CameraSettingsTest extends AppTest {

    /**
     * Returns null while no area has been stored, so tests can tell an unset value from a saved
     * one.
     */
    private String area() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.detection_area_key), null);
    }

    private void setArea(String value) {
        // commit() writes synchronously, so an area activity built right after this call already
        // sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.detection_area_key), value).commit();
    }

    private AreaSelectionActivity areaScreen(Intent intent) {
        AreaSelectionActivity screen = Robolectric.buildActivity(AreaSelectionActivity.class, intent).setup().get();
        // Drags are given in view pixels, so they only land where intended once the selection view
        // has a non-zero width.
        waitFor("layout", () -> screen.findViewById(R.id.area_selection_view).getWidth() > 0);
        return screen;
    }

    /**
     * Sends ACTION_DOWN at (x, y), then ACTION_MOVE and ACTION_UP both at (x + dx, y + dy); every
     * event uses time 0 and no meta state, so the move is one jump rather than a path.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            boolean down = action == MotionEvent.ACTION_DOWN;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, down ? x : x + dx, down ? y : y + dy, 0));
        }
    }

    @Test
    public void saveVideoAsksForStorageAndAiModeEnablesTargets() {
        // The stored role is set to viewer before launch, so the home fragment is the viewer list
        // and not the camera screen.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, login("cara@example.com")).setup();
        MainActivity main = controller.get();
        waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof ViewerFragment);
        bindable(CameraService.class);
        NavigationHelper.openCameraSettingFragment(main.getSupportFragmentManager(), null);
        waitFor("settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof CameraSettingsFragment);
        CameraSettingsFragment settings = (CameraSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        assertEquals(main.getString(R.string.camera_setting), main.getSupportActionBar().getTitle().toString());

        // refused storage permission turns the switch back off; once granted it stays on
        SwitchPreferenceCompat save = settings.findPreference(main.getString(R.string.save_video_key));
        save.performClick();
        // The denied answer is delivered by calling onRequestPermissionsResult with the same
        // request code and permission, as a user tapping deny would.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, req.requestedPermissions[0]);
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(save.isChecked());
        // The default of true makes this fail if the key was never written, so it proves false was
        // actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(main.getString(R.string.save_video_key), true));
        // With the permission already granted, the second click keeps the switch on without
        // another request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        save.performClick();
        assertTrue(save.isChecked());

        // AI mode enables the targets list
        ListPreference mode = settings.findPreference(main.getString(R.string.detect_mode_key));
        MultiSelectListPreference targets = settings.findPreference(main.getString(R.string.detect_targets_key));
        assertFalse(targets.isEnabled());
        mode.performClick();
        waitFor("mode dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor("ai", () -> "ai".equals(mode.getValue()));
        assertTrue(targets.isEnabled());
        assertEquals("Person", targets.getSummary().toString());

        // detection area: whole frame until a part is chosen on the area screen
        Preference area = settings.findPreference(main.getString(R.string.detection_area_key));
        assertEquals("전체 영역", area.getSummary().toString());
        area.performClick();
        // The intent the settings screen started is reused to build the area activity, so it gets
        // whatever extras the settings passed.
        AreaSelectionActivity screen = areaScreen(shadowOf(main).getNextStartedActivity());
        // Drags from the top-left corner by 40 px each way, enough to move the stored area off the
        // whole frame.
        drag(screen.findViewById(R.id.area_selection_view), 0, 0, 40, 40);
        screen.findViewById(R.id.btn_save).performClick();
        // The summary is read only after the host activity is paused and resumed, as when
        // returning from the area screen.
        controller.pause().resume();
        assertEquals("일부 영역", area.getSummary().toString());
    }

    @Test
    public void leavingTheSettingsWhileTheAreaFrameIsTakenOpensNothing() throws Exception {
        MainActivity main = CameraScreenTest.openCamera(this, "carc@example.com").get();
        main.findViewById(R.id.button_setting).performClick();
        waitFor("settings", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof CameraSettingsFragment);
        CameraSettingsFragment settings = (CameraSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // The cached frame is deleted first, so a non-empty file later shows a frame written after
        // this point.
        File frame = new File(app.getCacheDir(), "last_frame.jpg");
        frame.delete();
        // The area preference is clicked and back is pressed at once, so the settings screen is
        // gone before the frame it asked for is ready.
        settings.findPreference(main.getString(R.string.detection_area_key)).performClick();
        main.getOnBackPressedDispatcher().onBackPressed();
        waitFor("camera screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof CameraFragment);
        waitFor("area frame", () -> CameraScreenTest.frame(40, 40) > 0 && frame.length() > 0);
        // Gives whatever runs once the frame file is written time to finish before the check
        // below.
        Thread.sleep(300);
        waitFor("its callback", () -> true);
        // No started activity means the area screen was not opened for a settings screen that had
        // already been left.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void areaScreenSavesTheDraggedRectangleAndSelectAll() {
        AreaSelectionActivity screen = areaScreen(new Intent(app, AreaSelectionActivity.class));
        View view = screen.findViewById(R.id.area_selection_view);
        float w = view.getWidth(), h = view.getHeight();
        // The stored string reads as left, top, right, bottom fractions of the view: this drag
        // moves the top-left corner to (w/4, h/8), giving 0.25 and 0.125, and the next pulls the
        // bottom-right corner from (w, h) left by w/4, giving 0.75 and leaving the bottom at 1.0.
        drag(view, 0, 0, w / 4, h / 8);
        drag(view, w, h, -w / 4, 0);
        screen.findViewById(R.id.btn_save).performClick();
        // Save both stores the value and finishes the activity.
        assertTrue(screen.isFinishing());
        assertEquals("0.25,0.125,0.75,1.0", area());

        // the saved rectangle comes back; select all stores the whole frame
        screen = areaScreen(new Intent(app, AreaSelectionActivity.class));
        // Saving without any drag writes back the same string, which shows the screen opened on
        // the stored rectangle.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("0.25,0.125,0.75,1.0", area());
        // Select all stores the whole frame straight away, without a separate save click.
        areaScreen(new Intent(app, AreaSelectionActivity.class)).findViewById(R.id.btn_select_all).performClick();
        assertEquals("0.0,0.0,1.0,1.0", area());
    }

    @Test
    public void areaScreenCancelKeepsTheValueAndABrokenValueFallsBackToTheDefaultSelection() {
        setArea("0.1,0.1,0.5,0.5");
        AreaSelectionActivity screen = areaScreen(new Intent(app, AreaSelectionActivity.class));
        View view = screen.findViewById(R.id.area_selection_view);
        // The drag starts at 30% of each side, inside the stored 0.1–0.5 rectangle, so the
        // selection changes on screen before cancel is pressed.
        drag(view, view.getWidth() * 0.3f, view.getHeight() * 0.3f, 10, 10);
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("0.1,0.1,0.5,0.5", area());

        // A value with two parts instead of four cannot be read as a rectangle, so the screen
        // opens on its default selection, which save then stores as 0.2,0.2,0.8,0.8.
        setArea("0.1,0.1");
        areaScreen(new Intent(app, AreaSelectionActivity.class)).findViewById(R.id.btn_save).performClick();
        assertEquals("0.2,0.2,0.8,0.8", area());
    }
}
