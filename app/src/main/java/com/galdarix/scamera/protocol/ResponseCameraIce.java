/*
 * SignalService.sendIceInfo fills it with its own device id, a delete flag and converted
 * candidates.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.IceCandidate;

import java.util.ArrayList;

public class ResponseCameraIce extends Response {
    public String deviceId;
    public boolean delete;
    public ArrayList<IceCandidate> iceCandidates;
}
