package com.galdarix.scamera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.util.HelperUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Push messages. A data message {"protocol": ordinal, "data": json} is a packet (FCMSender's) and
 * is broadcast like SignalClient does; an alert {"deviceId", "title", "body", optional
 * "target_screen", "image_link"} becomes a notification that opens the camera's events or live
 * view, with actions to mute it or turn its notifications off.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "alerts";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.get("protocol") != null && data.get("data") != null)
            FCMProtocol.borodcastMessage(data.get("protocol"), data.get("data"));
        else if (data.get("deviceId") != null)
            showAlert(this, data);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        HelperUtil.setFirebaseId(token);
    }

    /** The extras that launched the app may hold a data message; it is broadcast the same way. */
    public static void handleData(Context context, Intent intent) {
        String protocol = intent.getStringExtra("protocol"), data = intent.getStringExtra("data");
        if (protocol != null && data != null)
            FCMProtocol.borodcastMessage(protocol, data);
    }

    private static void showAlert(Context context, Map<String, String> data) {
        String deviceId = data.get("deviceId");
        int notiId = deviceId.hashCode();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.detect_noti), NotificationManager.IMPORTANCE_HIGH));

        // The tap carries the whole payload; MainActivity reads OBJECT_MOVE, target_screen, noti_id.
        Intent open = mainIntent(context, null, notiId).putExtra(FCMProtocol.OBJECT_MOVE, deviceId);
        for (Map.Entry<String, String> entry : data.entrySet())
            open.putExtra(entry.getKey(), entry.getValue());
        Intent mute = mainIntent(context, "com.galdarix.scamera.ACTION_MUTE", notiId).putExtra("device_id", deviceId);
        Intent off = mainIntent(context, "com.galdarix.scamera.ACTION_TURN_OFF_NOTI", notiId).putExtra("device_id", deviceId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending(context, notiId, open))
                .addAction(0, context.getString(R.string.mute_dialog_title), pending(context, notiId, mute))
                .addAction(0, context.getString(R.string.move_detect_noti_off), pending(context, notiId, off));
        Bitmap image = loadImage(data.get("image_link"));
        if (image != null)
            builder.setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
        manager.notify(notiId, builder.build());
    }

    private static Intent mainIntent(Context context, String action, int notiId) {
        return new Intent(context, MainActivity.class).setAction(action).putExtra("noti_id", notiId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    // The three intents differ by action, so one request code serves them.
    private static PendingIntent pending(Context context, int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Runs on the messaging thread, so the image may be fetched here; a failure just leaves it out.
    private static Bitmap loadImage(String link) {
        if (TextUtils.isEmpty(link))
            return null;
        try (InputStream in = new URL(link).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
