package com.galdarix.scamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galdarix.scamera.model.User;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends JobTest {

    @Test
    public void googleSignInLandsOnMainActivityWithTheServersUser() {
        bindable(com.galdarix.scamera.service.SignalService.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Compose.click(login, "google_sign_in");
        Compose.type(login, "google_email", "ann@example.com");
        Compose.click(login, "google_continue");
        Intent[] next = new Intent[1];
        waitFor("MainActivity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);

        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        User user = User.fromBundle(next[0].getExtras());
        assertEquals("ann@example.com", user.email);
        assertEquals(user.token, HelperUtil.getString(Const.TOKEN));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), user.userId);
    }
}
