/*
 * Routes packets broadcast inside the app to one INetworkHandler. register() listens on
 * LocalBroadcastManager for ACTION_FCM_DATA, reads the action and result extras, and passes them
 * to handle(). handle() resolves the action to a Response class by reflection, parses the JSON
 * with Gson and lets dispatch() call the overload for that exact type. Unresolved actions go to
 * the text overload, and payloads that fail to parse are logged and dropped. unregister() undoes
 * register().
 */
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
	/**
	 * The single target for every packet this executor receives, fixed at construction.
	 */
	private final INetworkHandler handler;
	/**
	 * Kept so unregister() removes the same receiver instance that register() added.
	 */
	private BroadcastReceiver receiver;

	public NetworkHandlerExcutor(INetworkHandler handler) {
		this.handler = handler;
	}

	/** Feeds every ACTION_FCM_DATA broadcast to this executor until unregister(). */
	public void register() {
		// One Gson instance shared by every broadcast this receiver handles.
		Gson gson = new Gson();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String action = extras == null ? null : extras.getString(FCMProtocol.ACTION);
				// Broadcasts without extras or with an empty action are dropped before any lookup;
				// the result extra may still be null here.
				if (!TextUtils.isEmpty(action))
					handle(gson, action, extras.getString(FCMProtocol.RESULT));
			}
		};
		LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(receiver, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
	}

	/**
	 * Removes the receiver stored by register().
	 */
	public void unregister() {
		LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
	}

	public void handle(Gson gson, String action, String json) {
		Class<? extends Response> cls = responseClass(action);
		if (cls == null) {
			// No class was found, so the payload is passed on unparsed under its original action
			// name.
			handler.handle(action, json == null ? "" : json);
			return;
		}
		Response response;
		try {
			// Gson returns null for null or empty input, so a packet without payload still arrives
			// as a default instance of its class. That needs a no-argument constructor; without
			// one, the exception below drops the packet.
			response = gson.fromJson(json, cls);
			if (response == null)
				response = cls.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Malformed JSON or a failed construction is only logged, and the handler hears
			// nothing of this packet.
			Log.e(TAG, "cannot parse " + action + ": " + e);
			return;
		}
		dispatch(response);
	}

	private static Class<? extends Response> responseClass(String action) {
		String name = null;
		// At most nine digits keeps parseInt inside int range (999999999 < 2^31−1) and rules out
		// negatives, so only the upper bound needs checking.
		if (action.matches("\\d{1,9}")) {
			int ordinal = Integer.parseInt(action);
			// Action "2" selects the third SignalProtocol constant and looks up Response plus its
			// name. An ordinal past the last constant yields no class.
			if (ordinal < SignalProtocol.values().length)
				name = "Response" + SignalProtocol.values()[ordinal].name();
		} else if (action.startsWith("Response")) {
			// Used as it stands: a reply named ResponseLogin resolves to
			// com.galdarix.scamera.protocol.ResponseLogin.
			name = action;
		}
		if (name == null)
			return null;
		try {
			Class<?> cls = Class.forName(PACKAGE + name);
			// A class that exists in the package but is not a Response is treated like an unknown
			// action.
			return Response.class.isAssignableFrom(cls) ? cls.asSubclass(Response.class) : null;
		} catch (ClassNotFoundException e) {
			// Unknown names fall back to the text overload rather than failing.
			return null;
		}
	}

	// Overloads are chosen at compile time, so each type is cast before the call.
	private void dispatch(Response response) {
		// Because the tests run in this order, a packet class extending one listed earlier would
		// reach the earlier overload. A subclass not listed ends at handle(Response).
		if (response instanceof ResponseCameraWakeup) handler.handle((ResponseCameraWakeup) response);
		else if (response instanceof ResponseCameraWakeupRes) handler.handle((ResponseCameraWakeupRes) response);
		else if (response instanceof ResponseCameraSdp) handler.handle((ResponseCameraSdp) response);
		else if (response instanceof ResponseCameraIce) handler.handle((ResponseCameraIce) response);
		else if (response instanceof ResponseCameraCheck) handler.handle((ResponseCameraCheck) response);
		else if (response instanceof ResponseCameraCheckRes) handler.handle((ResponseCameraCheckRes) response);
		else if (response instanceof ResponseLoginDevice) handler.handle((ResponseLoginDevice) response);
		else if (response instanceof ResponseLogoutDevice) handler.handle((ResponseLogoutDevice) response);
		else if (response instanceof ResponseReqFunc) handler.handle((ResponseReqFunc) response);
		else if (response instanceof ResponseFunc) handler.handle((ResponseFunc) response);
		else if (response instanceof ResponseNotifyFunc) handler.handle((ResponseNotifyFunc) response);
		else if (response instanceof ResponseChangeQuality) handler.handle((ResponseChangeQuality) response);
		else if (response instanceof ResponseCameraOpen) handler.handle((ResponseCameraOpen) response);
		else if (response instanceof ResponseCameraStop) handler.handle((ResponseCameraStop) response);
		else if (response instanceof ResponseCameraStopRes) handler.handle((ResponseCameraStopRes) response);
		else if (response instanceof ResponseCameraInfo) handler.handle((ResponseCameraInfo) response);
		else if (response instanceof ResponseMaintenance) handler.handle((ResponseMaintenance) response);
		else if (response instanceof ResponseNeedUpdate) handler.handle((ResponseNeedUpdate) response);
		else if (response instanceof ResponseLogin) handler.handle((ResponseLogin) response);
		else if (response instanceof ResponseJoin) handler.handle((ResponseJoin) response);
		else if (response instanceof ResponseDeviceList) handler.handle((ResponseDeviceList) response);
		else if (response instanceof ResponseGetEventMetadataBulk) handler.handle((ResponseGetEventMetadataBulk) response);
		else if (response instanceof ResponseUpdateCameraName) handler.handle((ResponseUpdateCameraName) response);
		else if (response instanceof ResponseShareCamera) handler.handle((ResponseShareCamera) response);
		else if (response instanceof ResponseDelCamera) handler.handle((ResponseDelCamera) response);
		else if (response instanceof ResponseGetCameraDevice) handler.handle((ResponseGetCameraDevice) response);
		else if (response instanceof ResponsePreAuth) handler.handle((ResponsePreAuth) response);
		else if (response instanceof ResponseDelShareUser) handler.handle((ResponseDelShareUser) response);
		else if (response instanceof ResponseUpdateCameraRole) handler.handle((ResponseUpdateCameraRole) response);
		else if (response instanceof ResponseRequestCheckCamera) handler.handle((ResponseRequestCheckCamera) response);
		else if (response instanceof ResponseResponseCheckCamera) handler.handle((ResponseResponseCheckCamera) response);
		else if (response instanceof ResponseViewerClose) handler.handle((ResponseViewerClose) response);
		else handler.handle(response);
	}
}
