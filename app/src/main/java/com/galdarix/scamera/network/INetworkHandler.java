/*
 * Declares one empty default handle overload per packet class, so an implementation overrides only
 * the packets it needs and all others are silently ignored. NetworkHandlerExcutor parses a
 * broadcast into its class and calls the overload for that static type. handle(Response) and
 * handle(String, String) take what has no typed overload or no class at all.
 */
package com.galdarix.scamera.network;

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

/**
 * Receives every packet, typed. NetworkHandlerExcutor picks the overload at compile time; a
 * handler overrides only the packets it cares about.
 */
public interface INetworkHandler {
	/**
	 * Reached by dispatch's last branch, for a parsed Response subclass that none of the typed
	 * overloads below matches.
	 */
	default void handle(Response response) {
	}
	/**
	 * Called for ResponseCameraWakeup. That class is found either from the ordinal of a
	 * SignalProtocol constant named CameraWakeup or from the action text ResponseCameraWakeup; the
	 * other typed overloads are found the same way.
	 */
	default void handle(ResponseCameraWakeup response) {
	}
	/**
	 * dispatch tests instanceof in its listed order. A packet class extending an earlier-tested
	 * class would therefore reach the earlier overload instead of this one.
	 */
	default void handle(ResponseCameraWakeupRes response) {
	}
	default void handle(ResponseCameraSdp response) {
	}
	default void handle(ResponseCameraIce response) {
	}
	default void handle(ResponseCameraCheck response) {
	}
	default void handle(ResponseCameraCheckRes response) {
	}
	default void handle(ResponseLoginDevice response) {
	}
	default void handle(ResponseLogoutDevice response) {
	}
	default void handle(ResponseReqFunc response) {
	}
	default void handle(ResponseFunc response) {
	}
	default void handle(ResponseNotifyFunc response) {
	}
	default void handle(ResponseChangeQuality response) {
	}
	default void handle(ResponseCameraOpen response) {
	}
	default void handle(ResponseCameraStop response) {
	}
	default void handle(ResponseCameraStopRes response) {
	}
	default void handle(ResponseCameraInfo response) {
	}
	default void handle(ResponseMaintenance response) {
	}
	default void handle(ResponseNeedUpdate response) {
	}
	default void handle(ResponseLogin response) {
	}
	default void handle(ResponseJoin response) {
	}
	default void handle(ResponseDeviceList response) {
	}
	default void handle(ResponseGetEventMetadataBulk response) {
	}
	/**
	 * Gets actions that resolve to no Response class, for example a numeric action past the last
	 * SignalProtocol constant. The payload arrives as raw text, with an empty string in place of
	 * null.
	 */
	default void handle(String action, String response) {
	}
	default void handle(ResponseUpdateCameraName response) {
	}
	default void handle(ResponseShareCamera response) {
	}
	default void handle(ResponseDelCamera response) {
	}
	default void handle(ResponseGetCameraDevice response) {
	}
	default void handle(ResponsePreAuth response) {
	}
	default void handle(ResponseDelShareUser response) {
	}
	default void handle(ResponseUpdateCameraRole response) {
	}
	default void handle(ResponseRequestCheckCamera response) {
	}
	default void handle(ResponseResponseCheckCamera response) {
	}
	default void handle(ResponseViewerClose response) {
	}
}
