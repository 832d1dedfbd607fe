/*
 * Runs one permission or special-settings request at a time and reports the outcome to a
 * ResultCallback. ask queues the runtime permissions that are not yet granted, and next launches
 * them one by one through the host's permission launcher. openSettings opens a system settings
 * screen through the intent launcher. The host must pass every launcher result to onResult, which
 * rechecks the real state through check and then asks the next permission or ends with done(-1). A
 * new request replaces the pending callback and queue, so the earlier callback is dropped without
 * being called.
 */
package com.galdarix.scamera.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * Asks for runtime permissions and special settings one request at a time. The host's launchers
 * report back through onResult; the helper then checks the real state and calls the pending
 * callback with 0 (granted) or -1. Anything already granted calls back at once with 0.
 */
public class PermissionHelper {
    private final AppCompatActivity activity;
    private final ActivityResultLauncher<String> permissionLauncher;
    private final ActivityResultLauncher<Intent> intentLauncher;
    /**
     * The permissions still to ask in the current request, in the given order. ask leaves out
     * those already granted.
     */
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private ResultCallback callback;
    // Real state of the step in progress; null when nothing is asked.
    private BooleanSupplier check;
    /**
     * True while a settings screen is open, so onResult ignores the launcher's result code.
     */
    private boolean settingsStep;

    public PermissionHelper(AppCompatActivity activity, ActivityResultLauncher<String> permissionLauncher,
                            ActivityResultLauncher<Intent> intentLauncher) {
        this.activity = activity;
        this.permissionLauncher = permissionLauncher;
        this.intentLauncher = intentLauncher;
    }

    public void onResult(int result) {
        BooleanSupplier step = check;
        // A result that arrives with no step in progress is ignored.
        if (step == null)
            return;
        // Cleared first, so a second result for the same step is ignored. next() sets it again for
        // a following permission.
        check = null;
        // A settings screen always reports 0, so only its real state counts.
        boolean granted = step.getAsBoolean() || (!settingsStep && result == 0);
        // Example: camera and audio are both missing. A camera grant makes next() launch audio,
        // and an audio denial ends with -1 without asking for anything else.
        if (granted)
            next();
        else
            done(-1);
    }

    public void callCameraPermission(ResultCallback cb) {
        ask(cb, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    public void callStoragePermission(ResultCallback cb) {
        // The storage permission depends on the API level: READ_MEDIA_VIDEO from 33,
        // WRITE_EXTERNAL_STORAGE up to 29, and READ_EXTERNAL_STORAGE in between.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ask(cb, Manifest.permission.READ_MEDIA_VIDEO);
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            ask(cb, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            ask(cb, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The callback runs whatever the answer is. */
    public void checkNotificationPermission(Runnable cb) {
        // Below API 33, notifications need no runtime permission, so the callback runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ask(result -> cb.run(), Manifest.permission.POST_NOTIFICATIONS);
        else
            cb.run();
    }

    public void checkOverlayPermission(ResultCallback cb) {
        BooleanSupplier granted = () -> Settings.canDrawOverlays(activity);
        // The package URI opens this app's own overlay setting.
        openSettings(cb, granted, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri()));
    }

    public void checkBatteryOptimizations(ResultCallback cb) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // Re-read when the settings screen returns, instead of trusting the result code.
        BooleanSupplier granted = () -> pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        openSettings(cb, granted, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri()));
    }

    private Uri packageUri() {
        return Uri.parse("package:" + activity.getPackageName());
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If every permission is already granted, the queue stays empty and next() ends at once with
     * 0, launching nothing.
     */
    private void ask(ResultCallback cb, String... permissions) {
        callback = cb;
        queue.clear();
        for (String permission : permissions)
            if (!granted(permission))
                queue.add(permission);
        next();
    }

    private void next() {
        // poll gives null once the queue is empty, which means every permission was granted.
        String permission = queue.poll();
        if (permission == null) {
            done(0);
            return;
        }
        settingsStep = false;
        // The permission is captured for the recheck in onResult, where a result code of 0 also
        // counts as a grant.
        check = () -> granted(permission);
        permissionLauncher.launch(permission);
    }

    private void openSettings(ResultCallback cb, BooleanSupplier granted, Intent intent) {
        callback = cb;
        queue.clear();
        // Already allowed: the callback gets 0 and no screen opens.
        if (granted.getAsBoolean()) {
            done(0);
            return;
        }
        settingsStep = true;
        check = granted;
        try {
            intentLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            check = null;
            done(-1);
        }
    }

    private void done(int result) {
        ResultCallback cb = callback;
        // The callback and queue are cleared before calling out, so a request started inside the
        // callback is not undone afterwards.
        callback = null;
        queue.clear();
        if (cb != null)
            cb.onResult(result);
    }
}
