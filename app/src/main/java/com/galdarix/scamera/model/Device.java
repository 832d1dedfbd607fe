package com.galdarix.scamera.model;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A phone of the user (or a camera shared with the user) as the server describes it.
 * sessionId is its live signal session, 0 while it is offline.
 */
public class Device {
    private static final String KEY = "device";

    public long id;
    public String userId;
    public String deviceId;
    public String firebaseId;
    public long sessionId;
    public int osVersion;
    public int versionCode;
    public String model;
    public String version;
    public String name;
    public boolean camOpened;
    public int role;
    public float zoom;
    public int lowLight;
    public int battery;
    public boolean frontFace;
    public boolean audio;
    public int sensitivity;
    public boolean notify;
    public boolean moveDetect;
    public boolean light;
    public ArrayList<TrustUser> trustEmails = new ArrayList<>();

    public static Bundle toBundle(Device device) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY, new Gson().toJson(device));
        return bundle;
    }

    public static Device fromBundle(Bundle bundle) {
        if (bundle == null || !bundle.containsKey(KEY))
            return null;
        return new Gson().fromJson(bundle.getString(KEY), Device.class);
    }
}
