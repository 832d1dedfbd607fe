/*
 * Holds a device id and the new name to store for it.
 */
package com.galdarix.scamera.protocol;

public class RequestUpdateCameraName {
    public String deviceId;
    public String name;
}
