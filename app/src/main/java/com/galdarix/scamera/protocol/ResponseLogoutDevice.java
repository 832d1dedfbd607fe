/*
 * Names a device by its id together with an integer role value.
 */
package com.galdarix.scamera.protocol;

public class ResponseLogoutDevice extends Response {
    public String deviceId;
    public int role;
}
