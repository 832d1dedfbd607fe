package com.galdarix.scamera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.galdarix.scamera.App;

public class ServiceHelper {
    /** Starts the service in the foreground with the given state as extra "SERVICE_STATE". */
    public static void start(Context context, Class<? extends Service> cls, ServiceState state) {
        ContextCompat.startForegroundService(context, new Intent(context, cls).putExtra("SERVICE_STATE", state));
    }

    /** Stops a started service; it ends once nobody is bound to it any more. */
    public static void stop(Class<? extends Service> cls) {
        App.getApp().stopService(new Intent(App.getApp(), cls));
    }
}
