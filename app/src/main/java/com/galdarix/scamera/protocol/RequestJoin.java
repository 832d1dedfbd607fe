/*
 * Token and device id plus the sender's camera state and settings: zoom, low light, battery,
 * sensitivity, detection flags.
 */
package com.galdarix.scamera.protocol;

public class RequestJoin {
    public String token;
    public String deviceId;
    public boolean camOpened;
    public int role;
    public float zoom;
    public int lowLight;
    public int battery;
    public boolean frontFace;
    public boolean audio;
    public int sensitivity;
    public boolean notify;
    public boolean moveDetect;
}
