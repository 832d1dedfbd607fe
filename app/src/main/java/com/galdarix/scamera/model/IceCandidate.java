/*
 * One ICE candidate line with its media id and m-line index.
 */
package com.galdarix.scamera.model;

public class IceCandidate {
    public String sdpMid;
    public int sdpMLineIndex;
    public String sdp;
}
