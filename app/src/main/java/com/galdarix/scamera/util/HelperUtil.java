/*
 * Reads and writes app settings in the default SharedPreferences, and offers small device helpers
 * for battery, storage, vibration, file names and snapshots. Plain keys go through the typed
 * getString, set, getInt and getBoolean accessors. Settings-screen keys are string resources that
 * key() resolves; most of their values are stored as strings, which getPrefernceToInt and
 * getPrefernceToBoolean parse. Low-light state moves between LowLightInfo, the preferences and a
 * packed int. Every write uses apply(), so later reads see the value at once while the disk write
 * happens in the background.
 */
package com.galdarix.scamera.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Preferences and small device helpers. Everything lives in the default SharedPreferences. Keys
 * given as string resources belong to the settings screens, whose list values are stored as strings.
 */
public class HelperUtil {
    private static final String FIREBASE_ID = "firebase_id";
    private static final String PREMIUM = "premium";
    private static final String CAM_OPENED = "cam_opened";
    private static final String ZOOM = "zoom_factor";
    private static final String USE_DRIVE = "use_google_drive";
    private static final String USE_SDCARD = "use_sdcard";

    /**
     * Looked up on each call from the application object, so no helper needs a Context passed in.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getApp());
    }

    /**
     * Turns a string resource id into the key text that the settings screens store under.
     */
    private static String key(int keyRes) {
        return App.getApp().getString(keyRes);
    }

    /**
     * A missing key reads as "", not null. Callers such as getBytes and getFirebaseId treat the
     * empty string as unset.
     */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void set(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Stored as Base64 without line breaks; getBytes decodes with the same NO_WRAP flag.
     */
    public static void set(String key, byte[] value) {
        set(key, Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public static byte[] getBytes(String key) {
        String value = getString(key);
        // An unset value gives null rather than an empty array.
        return value.isEmpty() ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setFirebaseId(String id) {
        set(FIREBASE_ID, id);
    }

    public static String getFirebaseId() {
        return getString(FIREBASE_ID);
    }

    public static void setPremium(boolean premium) {
        set(PREMIUM, premium);
    }

    public static boolean isPremium() {
        return getBoolean(PREMIUM, false);
    }

    /** True when the device belongs to another account (shared with this user). */
    public static boolean isShared(String userId) {
        // A null userId counts as not shared. Any other id that differs from the stored own user
        // id counts as shared, including when no own id is stored and it reads as "".
        return userId != null && !userId.equals(getString(Const.USERID));
    }

    public static boolean isCamOpened() {
        return getBoolean(CAM_OPENED, false);
    }

    public static void setCamOpened(boolean opened) {
        set(CAM_OPENED, opened);
    }

    public static float zoomFactor() {
        // Reads 0 when no zoom has been stored.
        return prefs().getFloat(ZOOM, 0f);
    }

    public static void setZoomFactor(float zoom) {
        prefs().edit().putFloat(ZOOM, zoom).apply();
    }

    /** This camera's low-light state: mode in low_light_key, intensity in low_light_mode_key. */
    public static LowLightInfo getDeviceLowLight() {
        LowLightInfo info = new LowLightInfo();
        // The defaults are mode "0" (off) and intensity "1". A stored string that is not a number
        // makes parseInt throw NumberFormatException.
        info.mode = getPrefernceToInt(R.string.low_light_key, "0");
        info.intensity = getPrefernceToInt(R.string.low_light_mode_key, "1");
        info.dark = getSwitchPrefernceValue(R.string.low_light_auto_value_key, false);
        return info;
    }

    /** Stores mode and intensity (the dark state is the camera's own, so it is not taken). */
    public static void setDeviceLowLight(int packed) {
        // Only bits 0-3 are stored. For example, packed 22 gives mode 2 and intensity 1, and its
        // dark bit 16 is dropped.
        LowLightInfo info = getLowLightInfo(packed);
        prefs().edit().putString(key(R.string.low_light_key), Integer.toString(info.mode))
                .putString(key(R.string.low_light_mode_key), Integer.toString(info.intensity)).apply();
    }

    // Packed as bits: mode 0-1, intensity 2-3, dark 4.
    public static LowLightInfo getLowLightInfo(int packed) {
        // Inverse of convertLowLightInfo. For example, mode 2, intensity 1 and dark true pack to 2
        // | 4 | 16 = 22, and getLowLightInfo(22) gives them back.
        LowLightInfo info = new LowLightInfo();
        info.mode = packed & 3;
        info.intensity = (packed >> 2) & 3;
        info.dark = (packed & 16) != 0;
        return info;
    }

    public static int convertLowLightInfo(LowLightInfo info) {
        // Each field is masked to two bits, so an out-of-range value wraps instead of spilling
        // into the next field; mode 5 packs as 1.
        return (info.mode & 3) | (info.intensity & 3) << 2 | (info.dark ? 16 : 0);
    }

    /** Battery level in percent, from the sticky battery broadcast (0 when unknown). */
    public static int getBattery() {
        // Registering a null receiver only returns the last sticky battery intent and subscribes
        // to nothing. Null means none has been broadcast.
        Intent battery = App.getApp().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return 0;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scaled to percent: level 45 of scale 50 gives 90. A scale of zero or less gives 0
        // instead of dividing by zero.
        return scale > 0 ? level * 100 / scale : 0;
    }

    /** A string preference ("true"/"false") read as a boolean. */
    public static boolean getPrefernceToBoolean(int keyRes, int defaultStringRes) {
        // A missing value falls back to the text of defaultStringRes. Any text other than "true",
        // ignoring case, parses as false.
        return Boolean.parseBoolean(prefs().getString(key(keyRes), key(defaultStringRes)));
    }

    public static boolean getSwitchPrefernceValue(int keyRes, boolean defValue) {
        return prefs().getBoolean(key(keyRes), defValue);
    }

    /** A string preference (list value) read as an int. */
    public static int getPrefernceToInt(int keyRes, int defaultStringRes) {
        return getPrefernceToInt(keyRes, key(defaultStringRes));
    }

    private static int getPrefernceToInt(int keyRes, String defValue) {
        // Throws NumberFormatException when neither the stored string nor the default is an
        // integer.
        return Integer.parseInt(prefs().getString(key(keyRes), defValue));
    }

    /** Stored as a string, as the list preferences and their readers expect. */
    public static void setPrefernce(int keyRes, int value) {
        setPrefernce(keyRes, Integer.toString(value));
    }

    public static void setPrefernce(int keyRes, String value) {
        prefs().edit().putString(key(keyRes), value).apply();
    }

    public static void setPrefernceToBoolean(int keyRes, boolean value) {
        prefs().edit().putBoolean(key(keyRes), value).apply();
    }

    public static boolean useGoogleDrive() {
        return getBoolean(USE_DRIVE, false);
    }

    public static void setUseGoogleDrive(boolean use) {
        set(USE_DRIVE, use);
    }

    public static boolean useSdcard() {
        return getBoolean(USE_SDCARD, false);
    }

    public static void setUseSdcard(boolean use) {
        set(USE_SDCARD, use);
    }

    /** True when a removable volume is mounted besides the primary storage. */
    public static boolean hasSdcard() {
        File[] dirs = ContextCompat.getExternalFilesDirs(App.getApp(), null);
        // Entry 0 of getExternalFilesDirs is primary storage, and each further volume adds an
        // entry, which is null while that volume is unavailable. Only a present and mounted second
        // entry counts.
        return dirs.length > 1 && dirs[1] != null
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[1]));
    }

    /** 1: push image "IMG_<time>_<hash>.webp", 2: video "VID_<time>_<hash>.mp4". */
    public static String getOutputMediaFileName(int type) {
        // The timestamp has one-second resolution, so two names of the same type made within one
        // second are equal.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String hash = DeviceUtil.getHashedDeviceId(DeviceUtil.getDeviceId());
        // Any type other than 1 gives the video name.
        return type == 1 ? "IMG_" + time + "_" + hash + ".webp" : "VID_" + time + "_" + hash + ".mp4";
    }

    /** The camera screen may be brought up from the background (needs the overlay permission). */
    public static boolean ableWakeup() {
        return Settings.canDrawOverlays(App.getApp());
    }

    public static void vibration() {
        Vibrator vibrator = (Vibrator) App.getApp().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator())
            return;
        // VibrationEffect exists from API 26 on; older devices use the 50 ms vibrate(long).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(50);
    }

    /** Saves a snapshot as JPEG under DCIM/CCCamera. */
    public static void saveBitmap(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CCCamera");
        // The result of mkdirs is not checked. If the folder is missing, opening the stream fails
        // and the IOException is only logged.
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            // JPEG at quality 95. The bitmap is not recycled here, so it stays the caller's to
            // manage.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("HelperUtil", "saveBitmap", e);
        }
    }
}
