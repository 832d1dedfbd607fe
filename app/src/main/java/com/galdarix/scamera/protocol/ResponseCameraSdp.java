/*
 * Carries the sender's device id and a SessionDescription type and text.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.SessionDescription;

public class ResponseCameraSdp extends Response {
    public String deviceId;
    public SessionDescription sdp;
}
