package com.galdarix.scamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.IceCandidate;
import com.galdarix.scamera.model.SessionDescription;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.network.FCMSender;
import com.galdarix.scamera.network.SignalClient;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.Response;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraInfo;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseDeviceList;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseUpdateCameraRole;
import com.galdarix.scamera.protocol.ResponseViewerClose;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Owns the signal connection (SignalClient, built on the main thread) for everyone bound to it.
 * Packets to one peer go over the signal connection to its session when Const.USE_SIGNAL is set,
 * else through the server's push relay to its firebase id; they always carry this phone's own
 * identity. The received packets themselves are broadcast by SignalClient.
 */
public class SignalService extends Service implements SignalEvent {
    private static final long WATCH_MS = 1000;
    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private volatile SignalClient client;
    private volatile long sessionId;
    private boolean signalWasOn;

    public class LocalBinder extends Binder {
        public SignalService getService() {
            return SignalService.this;
        }
    }

    // SignalClient's loop ends for good when it ticks while USE_SIGNAL is off, so a fresh client
    // is built whenever the flag turns on again.
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (Const.USE_SIGNAL && !signalWasOn) {
                client.close();
                client = new SignalClient(SignalService.this);
            }
            signalWasOn = Const.USE_SIGNAL;
            handler.postDelayed(this, WATCH_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A process started from an alert has had no login: the config the last login stored means
        // the signal server was in use.
        if (!HelperUtil.getString(Const.SIGNAL_CONFIG).isEmpty())
            Const.USE_SIGNAL = true;
        signalWasOn = Const.USE_SIGNAL;
        client = new SignalClient(this);
        handler.postDelayed(watch, WATCH_MS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(watch);
        client.close();
        super.onDestroy();
    }

    /** To one peer: its signal session, else its firebase id. */
    private void send(SignalProtocol protocol, String firebaseId, long target, Response payload) {
        if (Const.USE_SIGNAL)
            client.sendMessage(protocol, target, payload);
        else
            FCMSender.call(protocol, firebaseId, payload);
    }

    /** A viewer asks the camera for a stream; the camera answers to this phone's identity. */
    public void sendCameraInfo(String firebaseId, long sessionId) {
        ResponseCameraInfo info = new ResponseCameraInfo();
        info.firebaseId = HelperUtil.getFirebaseId();
        info.sessionId = this.sessionId;
        info.useSignal = Const.USE_SIGNAL;
        info.deviceId = DeviceUtil.getDeviceId();
        send(SignalProtocol.CameraInfo, firebaseId, sessionId, info);
    }

    /** deviceId is the target camera's. */
    public void sendReqFuncValue(String firebaseId, String deviceId, long sessionId, FuncType type, String value) {
        ResponseReqFunc func = new ResponseReqFunc();
        func.deviceId = deviceId;
        func.type = type.ordinal();
        func.value = value;
        send(SignalProtocol.ReqFunc, firebaseId, sessionId, func);
    }

    /** The camera looks the viewer up by session, so this phone's session id is sent. */
    public void sendViewerClose(String firebaseId, long sessionId) {
        ResponseViewerClose close = new ResponseViewerClose();
        close.sessionId = this.sessionId;
        send(SignalProtocol.ViewerClose, firebaseId, sessionId, close);
    }

    public void sendSdp(String firebaseId, long sessionId, org.webrtc.SessionDescription sdp, String type, int level) {
        ResponseCameraSdp packet = new ResponseCameraSdp();
        packet.deviceId = DeviceUtil.getDeviceId();
        packet.sdp = new SessionDescription();
        packet.sdp.type = type;
        packet.sdp.description = sdp.description;
        send(SignalProtocol.CameraSdp, firebaseId, sessionId, packet);
    }

    public void sendIceInfo(String firebaseId, long sessionId, boolean delete, org.webrtc.IceCandidate[] candidates) {
        ResponseCameraIce packet = new ResponseCameraIce();
        packet.deviceId = DeviceUtil.getDeviceId();
        packet.delete = delete;
        packet.iceCandidates = new ArrayList<>();
        for (org.webrtc.IceCandidate candidate : candidates) {
            IceCandidate ice = new IceCandidate();
            ice.sdpMid = candidate.sdpMid;
            ice.sdpMLineIndex = candidate.sdpMLineIndex;
            ice.sdp = candidate.sdp;
            packet.iceCandidates.add(ice);
        }
        send(SignalProtocol.CameraIce, firebaseId, sessionId, packet);
    }

    /** This camera's state, to the user's other sessions. */
    public void sendFuncValue(FuncType type, String value) {
        ResponseFunc func = new ResponseFunc();
        func.deviceId = DeviceUtil.getDeviceId();
        func.type = type.ordinal();
        func.value = value;
        client.sendMessage(SignalProtocol.Func, 0, func);
    }

    public void sendCameraOpen(boolean camOpened) {
        ResponseCameraOpen open = new ResponseCameraOpen();
        open.deviceId = DeviceUtil.getDeviceId();
        open.camOpened = camOpened;
        client.sendMessage(SignalProtocol.CameraOpen, 0, open);
    }

    /** The server keeps the new role and tells the user's other sessions. */
    public void sendCameraRole(ResponseUpdateCameraRole role) {
        client.sendMessage(SignalProtocol.UpdateCameraRole, 0, role);
    }

    /** Refuses a viewer session (e.g. MaxViewerExceeded); it arrives there as a Join reply. */
    public void sendJoinError(long sessionId, int result) {
        ResponseJoin join = new ResponseJoin();
        join.result = result;
        client.sendMessage(SignalProtocol.Join, sessionId, join);
    }

    public void sendFrameData(byte[] frameData) {
        client.sendFrameData(frameData);
    }

    // SignalClient calls onConnected and onDeviceList for every Join; an error reply from a camera
    // (sendJoinError) has no session and no devices and is left alone.
    @Override
    public void onConnected(long sessionId) {
        if (sessionId != 0)
            this.sessionId = sessionId;
    }

    @Override
    public void onDeviceList(ArrayList<Device> devices) {
        if (devices == null)
            return;
        ResponseDeviceList list = new ResponseDeviceList();
        list.devices = devices;
        FCMProtocol.borodcastMessage("ResponseDeviceList", gson.toJson(list));
    }

    // The packets below are broadcast by SignalClient itself and handled by MainActivity.
    @Override
    public void addDevice(Device device) {
    }

    @Override
    public void removeDevice(String deviceId) {
    }

    @Override
    public void camOpened(String deviceId, boolean camOpened) {
    }

    @Override
    public void changeFuncTypeValue(String deviceId, int type, String value) {
    }
}
