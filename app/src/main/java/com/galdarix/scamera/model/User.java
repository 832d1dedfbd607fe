/*
 * The signed-in account with its token and TURN and signal settings; Gson writes it to and reads
 * it from JSON, and a Bundle carries that JSON under one key.
 */
package com.galdarix.scamera.model;

import android.os.Bundle;

import com.google.gson.Gson;

public class User {
    private static final String KEY = "user";

    public String userId;
    public String token;
    public String name;
    public String email;
    public boolean isPremium;
    public TurnConfig turnConf;
    public SignalConfig signalConf;

    public static Bundle toBundle(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY, user.toJson());
        return bundle;
    }

    public static User fromBundle(Bundle bundle) {
        // A null bundle or one without the key gives null.
        if (bundle == null || !bundle.containsKey(KEY))
            return null;
        return fromJson(bundle.getString(KEY));
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static User fromJson(String json) {
        return new Gson().fromJson(json, User.class);
    }
}
