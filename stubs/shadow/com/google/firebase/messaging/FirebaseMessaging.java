// Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging 26.0.1), which needs
// Google Play services and Google's servers to register. Under Robolectric it gives a token made once per
// install: "fcm-" + UUID, kept in the application's SharedPreferences "fcm_stub"; a test may make it fail.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /** Set by a test: getToken fails with it, as without a network or Play services. */
    public static Exception failure;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        if (failure != null) return Tasks.forException(failure);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("fcm_stub", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = "fcm-" + UUID.randomUUID();
                prefs.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
