/*
 * Sends in-process broadcasts. borodcastMessage puts an action string and a result string into an
 * Intent with action ACTION_FCM_DATA, under the extras ACTION and RESULT. It posts the Intent
 * through LocalBroadcastManager on the application context, so only receivers registered in this
 * process for ACTION_FCM_DATA get it. The ACTION_* strings are values a caller may pass as the
 * action.
 */
package com.galdarix.scamera.protocol;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.App;

/**
 * Names of the in-app broadcast that carries every packet, and its extras.
 */
public class FCMProtocol {
    public static final String ACTION_FCM_DATA = "com.galdarix.scamera.FCM_DATA";
    public static final String ACTION = "action";
    public static final String RESULT = "result";

    public static final String ACTION_NET_ERROR = "net_error";
    public static final String ACTION_ERROR = "error";
    public static final String ACTION_NOTIFY_DEVICE = "notify_device";
    public static final String ACTION_NOTIFY_MOTIONDETECTED = "notify_motion_detected";
    public static final String ACTION_NOTIFY_PHONEINMOTION = "notify_phone_in_motion";
    public static final String ACTION_SHOW_REVIEW = "show_review";

    /** Intent extra holding the device id a notification points at. */
    public static final String OBJECT_MOVE = "object_move";

    public static void borodcastMessage(String action, String result) {
        Intent intent = new Intent(ACTION_FCM_DATA);
        intent.putExtra(ACTION, action);
        intent.putExtra(RESULT, result);
        LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(intent);
    }
}
