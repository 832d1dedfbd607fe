/*
 * Drives the viewer's settings menu end to end on Robolectric. openMenu stores the viewer role,
 * signs in through AppTest.login, starts MainActivity with the returned intent and taps the bottom
 * navigation until the menu fragment fills the holder. Each test then clicks preferences by key
 * and checks what comes of it: the activity started next, the toast shown, the auth state or the
 * stored role. The camera switch is tried only after the permissions, overlay and battery
 * exemptions and a bindable CameraService are in place.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.fragment.app.Fragment;

import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.User;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.settings.MainSettingsFragment;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The app settings menu. */
public class AppSettingsTest extends AppTest {
    MainActivity main;
    User user;

    /**
     * Whatever fragment currently fills the holder, or null before the first transaction; the
     * waits poll it to notice screen changes.
     */
    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    /** Signs in as a viewer and opens the bottom navigation's menu. */
    MainSettingsFragment openMenu(String email) {
        // Stored before login so that MainActivity opens on ViewerFragment rather than another
        // role's screen.
        HelperUtil.set(Const.ROLE, RoleMode.Viewer.ordinal());
        Intent intent = login(email);
        // Built from the same extras MainActivity receives, so the test can compare the menu
        // against them.
        user = User.fromBundle(intent.getExtras());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("home", () -> top() instanceof ViewerFragment);
        main.findViewById(R.id.nav_menu).performClick();
        waitFor("menu", () -> top() instanceof MainSettingsFragment);
        return (MainSettingsFragment) top();
    }

    @Test
    public void menuShowsTheUserAndLogsOutToLoginActivity() {
        // The account gets a display name here, before openMenu signs in with the same email, so
        // the menu has a name to show.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("wes@example.com", "secret1", "Wes");
        MainSettingsFragment menu = openMenu("wes@example.com");
        assertEquals("Wes", user.name);
        assertEquals("Wes", menu.findPreference("user_name").getSummary());
        assertEquals("wes@example.com", menu.findPreference("user_email").getSummary());

        menu.findPreference("firebase_logout").performClick();
        waitFor("logged out", () -> main.isFinishing());
        // getNextStartedActivity pops the oldest start the shadow recorded, which after logout is
        // expected to be LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void menuSharesTheAppOpensTermsOrSaysNoBrowserAndSwitchesToCamera() {
        MainSettingsFragment menu = openMenu("xena@example.com");
        menu.findPreference("share_app").performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must carry the app's store listing id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.galdarix.scamera"));

        menu.findPreference("terms_conditions").performClick();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app-vendor.example/terms", terms.getDataString());
        // Strict resolution leaves the privacy page's VIEW intent with no handler, which brings up
        // the fragment's no-browser toast; it is turned off straight after so later starts resolve
        // again.
        shadowOf(app).checkActivities(true); // no app can open a web page
        menu.findPreference("privacy_pollicy").performClick();
        assertEquals("No browser found to open link", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        // These grants and the bindable CameraService match what CameraScreenTest.openCamera
        // prepares before a camera screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bindable(CameraService.class);
        menu.findPreference("camera_switch").performClick();
        waitFor("camera screen", () -> top() instanceof CameraFragment);
        // The default -1 keeps a missing role from matching any ordinal.
        assertEquals(RoleMode.Camera.ordinal(), HelperUtil.getInt(Const.ROLE, -1));
    }
}
