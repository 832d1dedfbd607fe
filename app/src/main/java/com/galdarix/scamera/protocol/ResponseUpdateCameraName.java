/*
 * Reply holding an integer result code and a name string.
 */
package com.galdarix.scamera.protocol;

public class ResponseUpdateCameraName extends Response {
    public int result;
    public String name;
}
