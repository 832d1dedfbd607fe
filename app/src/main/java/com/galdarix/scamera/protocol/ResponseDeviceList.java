/*
 * Wraps a device list, which SignalService.onDeviceList broadcasts as JSON.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.Device;

import java.util.ArrayList;

public class ResponseDeviceList extends Response {
    public ArrayList<Device> devices;
}
