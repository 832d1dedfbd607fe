/*
 * SignalService.sendViewerClose fills sessionId with this phone's own session id.
 */
package com.galdarix.scamera.protocol;

public class ResponseViewerClose extends Response {
    public long sessionId;
}
