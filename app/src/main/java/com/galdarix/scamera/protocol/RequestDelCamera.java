/*
 * Holds one device id string, with no behaviour or checks.
 */
package com.galdarix.scamera.protocol;

public class RequestDelCamera {
    public String deviceId;
}
