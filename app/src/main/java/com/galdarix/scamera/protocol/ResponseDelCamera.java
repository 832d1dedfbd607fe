/*
 * Response subtype that names one device by its device id string.
 */
package com.galdarix.scamera.protocol;

public class ResponseDelCamera extends Response {
    public String deviceId;
}
