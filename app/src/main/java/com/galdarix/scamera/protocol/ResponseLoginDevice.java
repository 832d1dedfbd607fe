/*
 * Response subtype carrying one Device object as its only field.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.Device;

public class ResponseLoginDevice extends Response {
    public Device device;
}
