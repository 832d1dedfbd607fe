/*
 * Checks the sign-in screen end to end against the fake backend: a Google sign-in typed into the
 * screen's UI reaches the main screen with the server's user, and a failing messaging token shows
 * its error and retries when confirmed. Because sign-in finishes asynchronously, each test polls
 * the application for the next started activity.
 */
package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.galdarix.scamera.model.User;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

public class SignInTest extends AppTest {

    @Test
    public void googleSignInLandsOnMainActivityWithTheServersUser() {
        bindable(com.galdarix.scamera.service.SignalService.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Compose.click(login, "google_sign_in");
        Compose.type(login, "google_email", "ann@example.com");
        Compose.click(login, "google_continue");
        // A one-element array lets the lambda keep the intent it polled, since a captured local
        // has to be effectively final.
        Intent[] next = new Intent[1];
        waitFor("MainActivity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The user is carried in the start intent's extras; its token must equal the stored one,
        // and its id must equal the Firebase uid.
        User user = User.fromBundle(next[0].getExtras());
        assertEquals("ann@example.com", user.email);
        assertEquals(user.token, HelperUtil.getString(Const.TOKEN));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.userId);
    }

    @Test
    public void aFailedMessagingTokenIsShownAndConfirmingRetriesTheSignIn() {
        // An existing account lets the screen sign in by itself, with no taps.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kit@example.com", "secret1");
        bindable(com.galdarix.scamera.service.SignalService.class);
        // The static failure is set only while setup runs, so the token request made during setup
        // fails; it is cleared at once so the retry after confirming succeeds.
        FirebaseMessaging.failure = new IOException("SERVICE_NOT_AVAILABLE");
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        FirebaseMessaging.failure = null;
        waitFor("notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The dialog shows the exception's message as it stands.
        assertEquals("SERVICE_NOT_AVAILABLE", ((TextView) notice.findViewById(R.id.content_text)).getText().toString());
        notice.findViewById(R.id.confirm_button).performClick();
        Intent[] next = new Intent[1];
        waitFor("MainActivity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Destroying the screen stops its spinner, so later tests can still idle.
        login.destroy();
    }
}
