/*
 * Pairs a device id with a value string, without any type field.
 */
package com.galdarix.scamera.protocol;

public class ResponseNotifyFunc extends Response {
    public String deviceId;
    public String value;
}
