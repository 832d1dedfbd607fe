package com.galdarix.scamera.util;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {
    /** A UUID made once per install. */
    public static synchronized String getDeviceId() {
        String id = HelperUtil.getString("device_id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            HelperUtil.set("device_id", id);
        }
        return id;
    }

    /** "Manufacturer Model", without repeating a manufacturer the model already starts with. */
    public static String getDeviceName() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String name = model.toLowerCase(Locale.ROOT).startsWith(maker.toLowerCase(Locale.ROOT)) ? model : maker + " " + model;
        name = name.trim();
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** First 8 hex digits of the id's SHA-1; part of the names of recorded files. */
    public static String getHashedDeviceId(String deviceId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            return String.format("%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
