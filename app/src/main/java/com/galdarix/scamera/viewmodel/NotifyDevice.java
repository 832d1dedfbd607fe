package com.galdarix.scamera.viewmodel;

/** One change of the device list: the device that changed, or null when everything did. */
public class NotifyDevice {
    public final String deviceId;

    public NotifyDevice(String deviceId) {
        this.deviceId = deviceId;
    }
}
