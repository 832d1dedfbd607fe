package com.galdarix.scamera;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.google.gson.Gson;

/**
 * A service that receives packets like BaseHandlerActivity: every handler does nothing until a
 * subclass overrides it. Broadcasts arrive from onCreate until the service is destroyed.
 */
public abstract class BaseHandlerService extends Service implements INetworkHandler {
    private final Gson gson = new Gson();
    private final NetworkHandlerExcutor networkHandlerExcutor = new NetworkHandlerExcutor(this);
    private BroadcastReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                String action = extras == null ? null : extras.getString(FCMProtocol.ACTION);
                if (!TextUtils.isEmpty(action))
                    networkHandlerExcutor.handle(gson, action, extras.getString(FCMProtocol.RESULT));
            }
        };
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(receiver, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

