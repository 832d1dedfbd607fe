/*
 * SignalService.sendCameraInfo fills it with this phone's firebase, session and device ids.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraInfo extends Response {
    public String firebaseId;
    public long sessionId;
    public boolean useSignal;
    public String deviceId;
}
