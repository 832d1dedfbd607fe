package com.galdarix.scamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.ui.view.RoleSelectionLayout;
import com.galdarix.scamera.util.Const;
import com.galdarix.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts the app in Robolectric as a user would (README): the stub server on port 8090 unless one
 * is running, LoginActivity from the launcher intent, sign-in with -Demail, then prints each screen.
 * With -Drole=camera the phone stays in the camera role; otherwise it ends on the device list.
 * Not part of the test run (excluded in app/pom.xml); start it with -Dtest=AppLauncher.
 */
public class AppLauncher extends AppTest {

    @Test
    public void launch() throws Exception {
        try (Socket ignored = new Socket("localhost", 8090)) {
            System.out.println("Using the stub server running on port 8090");
        } catch (java.io.IOException e) {
            StubServer.start(8090, Files.createTempDirectory("stub"));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(Const.SERVER_URL).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        bindable(SignalService.class);
        bindable(CameraService.class);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        show(login);
        Compose.click(login, "google_sign_in");
        Compose.type(login, "google_email", System.getProperty("email", "user@example.com"));
        Compose.click(login, "google_continue");
        Intent[] next = new Intent[1];
        waitFor("the main screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        FragmentActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        waitFor("a home screen", () -> fragment(main) != null);
        show(main);
        if (!"camera".equals(System.getProperty("role")) && !(fragment(main) instanceof ViewerFragment)) {
            // A new phone starts as a camera; switch to the viewer role as a user would.
            RoleSelectionLayout roles = main.findViewById(R.id.role_selection_layout);
            roles.getChildAt(0).performClick();
            roles.getChildAt(1).performClick();
            waitFor("the device list", () -> fragment(main) instanceof ViewerFragment);
            show(main);
        }
    }

    private static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    private static void show(Activity activity) {
        waitFor("the screen to settle", () -> true);
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity instanceof FragmentActivity && fragment((FragmentActivity) activity) != null
                ? " / " + fragment((FragmentActivity) activity).getClass().getSimpleName() : ""));
        if (activity instanceof LoginActivity)
            Compose.texts(activity).forEach(text -> System.out.println("   " + text));
        else
            print(activity.getWindow().getDecorView(), "   ");
    }

    /** Visible texts, indented by list rows so the device list reads as one line per device. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), view.getId() == R.id.viewer_list ? indent + "- " : indent);
    }
}
