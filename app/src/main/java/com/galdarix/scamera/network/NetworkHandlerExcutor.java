package com.galdarix.scamera.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.App;

import com.galdarix.scamera.model.SignalProtocol;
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
 * Turns a broadcast (action, json) into a typed INetworkHandler call. A numeric action is a
 * SignalProtocol ordinal whose payload class is "Response" + name; an action naming a protocol
 * Response class (ServerHelper replies) uses that class; anything else goes to
 * handle(action, text) with the text never null.
 */
public class NetworkHandlerExcutor {
	private static final String TAG = "NetworkHandlerExcutor";
	private static final String PACKAGE = "com.galdarix.scamera.protocol.";
	private final INetworkHandler handler;
	private BroadcastReceiver receiver;

	public NetworkHandlerExcutor(INetworkHandler handler) {
		this.handler = handler;
	}

	/** Feeds every ACTION_FCM_DATA broadcast to this executor until unregister(). */
	public void register() {
		Gson gson = new Gson();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String action = extras == null ? null : extras.getString(FCMProtocol.ACTION);
				if (!TextUtils.isEmpty(action))
					handle(gson, action, extras.getString(FCMProtocol.RESULT));
			}
		};
		LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(receiver, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
	}

	public void unregister() {
		LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
	}

	public void handle(Gson gson, String action, String json) {
		Class<? extends Response> cls = responseClass(action);
		if (cls == null) {
			handler.handle(action, json == null ? "" : json);
			return;
		}
		Response obj;
		try {
			obj = gson.fromJson(json, cls);
			if (obj == null)
				obj = cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			Log.e(TAG, "cannot parse " + action + ": " + e);
			return;
		}
		dispatch(obj);
	}

	private static Class<? extends Response> responseClass(String action) {
		String name = null;
		if (action.matches("\\d{1,9}")) {
			int ordinal = Integer.parseInt(action);
			if (ordinal < SignalProtocol.values().length)
				name = "Response" + SignalProtocol.values()[ordinal].name();
		} else if (action.startsWith("Response")) {
			name = action;
		}
		if (name == null)
			return null;
		try {
			Class<?> cls = Class.forName(PACKAGE + name);
			return Response.class.isAssignableFrom(cls) ? cls.asSubclass(Response.class) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	// Overloads are chosen at compile time, so each type is cast before the call.
	private void dispatch(Response obj) {
		if (obj instanceof ResponseCameraWakeup) handler.handle((ResponseCameraWakeup) obj);
		else if (obj instanceof ResponseCameraWakeupRes) handler.handle((ResponseCameraWakeupRes) obj);
		else if (obj instanceof ResponseCameraSdp) handler.handle((ResponseCameraSdp) obj);
		else if (obj instanceof ResponseCameraIce) handler.handle((ResponseCameraIce) obj);
		else if (obj instanceof ResponseCameraCheck) handler.handle((ResponseCameraCheck) obj);
		else if (obj instanceof ResponseCameraCheckRes) handler.handle((ResponseCameraCheckRes) obj);
		else if (obj instanceof ResponseLoginDevice) handler.handle((ResponseLoginDevice) obj);
		else if (obj instanceof ResponseLogoutDevice) handler.handle((ResponseLogoutDevice) obj);
		else if (obj instanceof ResponseReqFunc) handler.handle((ResponseReqFunc) obj);
		else if (obj instanceof ResponseFunc) handler.handle((ResponseFunc) obj);
		else if (obj instanceof ResponseNotifyFunc) handler.handle((ResponseNotifyFunc) obj);
		else if (obj instanceof ResponseChangeQuality) handler.handle((ResponseChangeQuality) obj);
		else if (obj instanceof ResponseCameraOpen) handler.handle((ResponseCameraOpen) obj);
		else if (obj instanceof ResponseCameraStop) handler.handle((ResponseCameraStop) obj);
		else if (obj instanceof ResponseCameraStopRes) handler.handle((ResponseCameraStopRes) obj);
		else if (obj instanceof ResponseCameraInfo) handler.handle((ResponseCameraInfo) obj);
		else if (obj instanceof ResponseMaintenance) handler.handle((ResponseMaintenance) obj);
		else if (obj instanceof ResponseNeedUpdate) handler.handle((ResponseNeedUpdate) obj);
		else if (obj instanceof ResponseLogin) handler.handle((ResponseLogin) obj);
		else if (obj instanceof ResponseJoin) handler.handle((ResponseJoin) obj);
		else if (obj instanceof ResponseDeviceList) handler.handle((ResponseDeviceList) obj);
		else if (obj instanceof ResponseGetEventMetadataBulk) handler.handle((ResponseGetEventMetadataBulk) obj);
		else if (obj instanceof ResponseUpdateCameraName) handler.handle((ResponseUpdateCameraName) obj);
		else if (obj instanceof ResponseShareCamera) handler.handle((ResponseShareCamera) obj);
		else if (obj instanceof ResponseDelCamera) handler.handle((ResponseDelCamera) obj);
		else if (obj instanceof ResponseGetCameraDevice) handler.handle((ResponseGetCameraDevice) obj);
		else if (obj instanceof ResponsePreAuth) handler.handle((ResponsePreAuth) obj);
		else if (obj instanceof ResponseDelShareUser) handler.handle((ResponseDelShareUser) obj);
		else if (obj instanceof ResponseUpdateCameraRole) handler.handle((ResponseUpdateCameraRole) obj);
		else if (obj instanceof ResponseRequestCheckCamera) handler.handle((ResponseRequestCheckCamera) obj);
		else if (obj instanceof ResponseResponseCheckCamera) handler.handle((ResponseResponseCheckCamera) obj);
		else if (obj instanceof ResponseViewerClose) handler.handle((ResponseViewerClose) obj);
		else handler.handle(obj);
	}
}
