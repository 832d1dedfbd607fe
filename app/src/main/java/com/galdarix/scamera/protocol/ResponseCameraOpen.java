/*
 * SignalService.sendCameraOpen sends it with its own device id and camera state.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraOpen extends Response {
    public String deviceId;
    public boolean camOpened;
}
