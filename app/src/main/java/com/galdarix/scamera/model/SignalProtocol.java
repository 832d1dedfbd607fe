package com.galdarix.scamera.model;

/**
 * Packet types of the signal channel and of FCM data messages. The ordinal is the value on the
 * wire, and "Response" + name() is the payload class.
 */
public enum SignalProtocol {
    Join,
    LoginDevice,
    LogoutDevice,
    CameraOpen,
    Func,
    ReqFunc,
    NotifyFunc,
    CameraInfo,
    CameraSdp,
    CameraIce,
    ChangeQuality,
    CameraStop,
    CameraStopRes,
    ViewerClose,
    CameraWakeup,
    CameraWakeupRes,
    CameraCheck,
    CameraCheckRes,
    RequestCheckCamera,
    ResponseCheckCamera,
    UpdateCameraRole
}
