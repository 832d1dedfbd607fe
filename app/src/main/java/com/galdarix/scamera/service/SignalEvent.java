package com.galdarix.scamera.service;

import com.galdarix.scamera.model.Device;

import java.util.ArrayList;

/**
 * What SignalClient reports from the signal connection (called on its executor thread).
 */
public interface SignalEvent {
    void onConnected(long sessionId);

    void onDeviceList(ArrayList<Device> devices);

    void addDevice(Device device);

    void removeDevice(String deviceId);

    void camOpened(String deviceId, boolean camOpened);

    void changeFuncTypeValue(String deviceId, int type, String value);
}
