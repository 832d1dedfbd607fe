package com.galdarix.scamera;

import android.app.Service;
import android.content.BroadcastReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;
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
        receiver = networkHandlerExcutor.register(gson);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}

