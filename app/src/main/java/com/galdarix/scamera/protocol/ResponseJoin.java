/*
 * Join reply with a result code, session id and devices; SignalService.sendJoinError sets only the
 * result.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.Device;

import java.util.ArrayList;

public class ResponseJoin extends Response {
    public int result;
    public long sessionId;
    public ArrayList<Device> devices;
}
