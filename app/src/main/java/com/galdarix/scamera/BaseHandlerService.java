package com.galdarix.scamera;

import android.app.Service;

import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;

/**
 * A service that receives packets like BaseHandlerActivity: every handler does nothing until a
 * subclass overrides it. Broadcasts arrive from onCreate until the service is destroyed.
 */
public abstract class BaseHandlerService extends Service implements INetworkHandler {
    private final NetworkHandlerExcutor networkHandlerExcutor = new NetworkHandlerExcutor(this);

    @Override
    public void onCreate() {
        super.onCreate();
        networkHandlerExcutor.register();
    }

    @Override
    public void onDestroy() {
        networkHandlerExcutor.unregister();
        super.onDestroy();
    }
}
