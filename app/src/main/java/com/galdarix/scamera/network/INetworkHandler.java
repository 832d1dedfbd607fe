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
 * Receives every packet, typed. NetworkHandlerExcutor picks the overload at compile time.
 */
public interface INetworkHandler {
	void handle(Response response);
	void handle(ResponseCameraWakeup response);
	void handle(ResponseCameraWakeupRes response);
	void handle(ResponseCameraSdp response);
	void handle(ResponseCameraIce response);
	void handle(ResponseCameraCheck response);
	void handle(ResponseCameraCheckRes response);
	void handle(ResponseLoginDevice response);
	void handle(ResponseLogoutDevice response);
	void handle(ResponseReqFunc response);
	void handle(ResponseFunc response);
	void handle(ResponseNotifyFunc response);
	void handle(ResponseChangeQuality response);
	void handle(ResponseCameraOpen response);
	void handle(ResponseCameraStop response);
	void handle(ResponseCameraStopRes response);
	void handle(ResponseCameraInfo response);
	void handle(ResponseMaintenance response);
	void handle(ResponseNeedUpdate response);
	void handle(ResponseLogin response);
	void handle(ResponseJoin response);
	void handle(ResponseDeviceList response);
	void handle(ResponseGetEventMetadataBulk response);
	void handle(String action, String response);
	void handle(ResponseUpdateCameraName response);
	void handle(ResponseShareCamera response);
	void handle(ResponseDelCamera response);
	void handle(ResponseGetCameraDevice response);
	void handle(ResponsePreAuth response);
	void handle(ResponseDelShareUser response);
	void handle(ResponseUpdateCameraRole response);
	void handle(ResponseRequestCheckCamera response);
	void handle(ResponseResponseCheckCamera response);
	void handle(ResponseViewerClose response);
}
