/*
 * Tests the storage tab: choosing internal or SD-card storage, and connecting, using and
 * disconnecting Google Drive. openStorage signs in as a viewer, switches the bottom navigation to
 * storage and keeps the fragment's root view, from which the helpers read widgets. A ContextImpl
 * shadow reports a second external files directory, which the screen offers as a card once that
 * directory is marked mounted. Drive account choice and the Drive picker go through helpers of the
 * events tests.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class StorageTest extends AppTest {
    private MainActivity main;
    private View screen;

    /**
     * The home list is awaited before switching tabs. The stored root view goes stale if the
     * fragment is recreated.
     */
    private void openStorage(String email) {
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        main = Robolectric.buildActivity(MainActivity.class, login(email)).setup().get();
        waitFor("home", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof ViewerFragment);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_storage);
        waitFor("storage", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder) instanceof StorageFragment);
        screen = main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder).getView();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String cloudState() {
        return ((TextView) view(R.id.cloud_state)).getText().toString();
    }

    /** A phone with a removable volume besides its primary storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl {
        static final File DIR = new File(System.getProperty("java.io.tmpdir"), "sdcard1");

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The primary directory comes first, as the platform orders them.
            return new File[]{getExternalFilesDir(type), DIR};
        }
    }

    @Test
    @Config(shadows = SdCard.class)
    public void switchesToTheSdCardAndConnectsGoogleDriveWithItsQuota() throws Exception {
        // Uploads a 1 << 20 = 1,048,576-byte video for the account before the screen opens; the
        // quota text is read after this upload.
        EventsTest.upload("sam@example.com", "VID_1_0badf00d.mp4", new byte[1 << 20]);
        // Only a mounted second volume is accepted as a card.
        ShadowEnvironment.setExternalStorageState(SdCard.DIR, Environment.MEDIA_MOUNTED);
        openStorage("sam@example.com");
        assertTrue(view(R.id.use_internal_storage).isActivated());
        view(R.id.use_sdcard_storage).performClick();
        assertTrue(view(R.id.use_sdcard_storage).isActivated());
        assertFalse(view(R.id.use_internal_storage).isActivated());
        // The storage choice is saved through HelperUtil, not only shown.
        assertTrue(HelperUtil.useSdcard());
        view(R.id.use_internal_storage).performClick();
        assertFalse(HelperUtil.useSdcard());

        assertEquals(main.getString(R.string.cloud_drive_state_empty), cloudState());
        view(R.id.use_googledrive).performClick();
        EventsTest.pickGoogleAccount(main, "sam@example.com");
        // The quota arrives asynchronously, so the test polls the status text.
        waitFor("quota", () -> cloudState().equals("Free space: 15359.0 MB"));
        assertTrue(view(R.id.use_googledrive).isActivated());
        assertTrue(HelperUtil.useGoogleDrive());
        assertEquals(View.VISIBLE, view(R.id.file_picker_root).getVisibility());

        // the picker dialog names the account and opens Drive (its store page when not installed)
        view(R.id.show_drive_picker).performClick();
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.content_tip_text);
        assertEquals("Account: sam@example.com", tip.getText().toString());
        EventsTest.click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        Intent drive = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.docs", drive.getDataString());
    }

    @Test
    public void noSdCardCancelledSignInAndDisconnectingDrive() {
        openStorage("tia@example.com");
        // Without the shadow there is no second volume, so the tap shows a toast and internal
        // storage stays selected.
        view(R.id.use_sdcard_storage).performClick();
        assertEquals(main.getString(R.string.not_has_sdcard), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.use_internal_storage).isActivated());
        assertFalse(HelperUtil.useSdcard());

        view(R.id.use_googledrive).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cancelling the account picker must leave Drive off with the empty state text.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        waitFor("idle", () -> true);
        assertEquals(main.getString(R.string.cloud_drive_state_empty), cloudState());
        assertFalse(view(R.id.use_googledrive).isActivated());

        view(R.id.use_googledrive).performClick();
        EventsTest.pickGoogleAccount(main, "tia@example.com");
        waitFor("quota", () -> cloudState().startsWith("Free space"));
        // Tapping Drive while it is connected asks first; confirming disconnects it, clears the
        // saved choice and hides the picker.
        view(R.id.use_googledrive).performClick();
        EventsTest.click(ShadowDialog.getLatestDialog(), R.id.confirm_button);
        assertEquals(main.getString(R.string.cloud_drive_state_empty), cloudState());
        assertFalse(view(R.id.use_googledrive).isActivated());
        assertEquals(View.GONE, view(R.id.file_picker_root).getVisibility());
        assertFalse(HelperUtil.useGoogleDrive());
        // signed out: the next tap asks for an account again
        view(R.id.use_googledrive).performClick();
        // The Google sign-in intent shows that disconnecting also signed the account out.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }
}
