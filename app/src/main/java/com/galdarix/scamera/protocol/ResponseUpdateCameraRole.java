/*
 * Holds an integer mode, which SignalService.sendCameraRole sends on as given.
 */
package com.galdarix.scamera.protocol;

public class ResponseUpdateCameraRole extends Response {
    public int mode;
}
