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
import com.galdarix.scamera.protocol.Response;
import com.galdarix.scamera.protocol.ResponseCameraCheck;
import com.galdarix.scamera.protocol.ResponseCameraCheckRes;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraInfo;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseCameraStop;
import com.galdarix.scamera.protocol.ResponseCameraStopRes;
import com.galdarix.scamera.protocol.ResponseCameraWakeup;
import com.galdarix.scamera.protocol.ResponseCameraWakeupRes;
import com.galdarix.scamera.protocol.ResponseChangeQuality;
import com.galdarix.scamera.protocol.ResponseDelCamera;
import com.galdarix.scamera.protocol.ResponseDelShareUser;
import com.galdarix.scamera.protocol.ResponseDeviceList;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseGetCameraDevice;
import com.galdarix.scamera.protocol.ResponseGetEventMetadataBulk;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseLogin;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.protocol.ResponseLogoutDevice;
import com.galdarix.scamera.protocol.ResponseMaintenance;
import com.galdarix.scamera.protocol.ResponseNeedUpdate;
import com.galdarix.scamera.protocol.ResponseNotifyFunc;
import com.galdarix.scamera.protocol.ResponsePreAuth;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseRequestCheckCamera;
import com.galdarix.scamera.protocol.ResponseResponseCheckCamera;
import com.galdarix.scamera.protocol.ResponseShareCamera;
import com.galdarix.scamera.protocol.ResponseUpdateCameraName;
import com.galdarix.scamera.protocol.ResponseUpdateCameraRole;
import com.galdarix.scamera.protocol.ResponseViewerClose;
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

    @Override
    public void handle(Response response) {}
    @Override
    public void handle(ResponseCameraWakeup response) {}
    @Override
    public void handle(ResponseCameraWakeupRes response) {}
    @Override
    public void handle(ResponseCameraSdp response) {}
    @Override
    public void handle(ResponseCameraIce response) {}
    @Override
    public void handle(ResponseCameraCheck response) {}
    @Override
    public void handle(ResponseCameraCheckRes response) {}
    @Override
    public void handle(ResponseLoginDevice response) {}
    @Override
    public void handle(ResponseLogoutDevice response) {}
    @Override
    public void handle(ResponseReqFunc response) {}
    @Override
    public void handle(ResponseFunc response) {}
    @Override
    public void handle(ResponseNotifyFunc response) {}
    @Override
    public void handle(ResponseChangeQuality response) {}
    @Override
    public void handle(ResponseCameraOpen response) {}
    @Override
    public void handle(ResponseCameraStop response) {}
    @Override
    public void handle(ResponseCameraStopRes response) {}
    @Override
    public void handle(ResponseCameraInfo response) {}
    @Override
    public void handle(ResponseMaintenance response) {}
    @Override
    public void handle(ResponseNeedUpdate response) {}
    @Override
    public void handle(ResponseLogin response) {}
    @Override
    public void handle(ResponseJoin response) {}
    @Override
    public void handle(ResponseDeviceList response) {}
    @Override
    public void handle(ResponseGetEventMetadataBulk response) {}
    @Override
    public void handle(String action, String response) {}
    @Override
    public void handle(ResponseUpdateCameraName response) {}
    @Override
    public void handle(ResponseShareCamera response) {}
    @Override
    public void handle(ResponseDelCamera response) {}
    @Override
    public void handle(ResponseGetCameraDevice response) {}
    @Override
    public void handle(ResponsePreAuth response) {}
    @Override
    public void handle(ResponseDelShareUser response) {}
    @Override
    public void handle(ResponseUpdateCameraRole response) {}
    @Override
    public void handle(ResponseRequestCheckCamera response) {}
    @Override
    public void handle(ResponseResponseCheckCamera response) {}
    @Override
    public void handle(ResponseViewerClose response) {}
}
