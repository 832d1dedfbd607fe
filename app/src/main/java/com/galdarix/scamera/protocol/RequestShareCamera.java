/*
 * Pairs an email address with the database id of a device.
 */
package com.galdarix.scamera.protocol;

public class RequestShareCamera {
    public String email;
    public long deviceDbId;
}
