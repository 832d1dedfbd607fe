/*
 * Response subtype holding one integer level and nothing else.
 */
package com.galdarix.scamera.protocol;

public class ResponseChangeQuality extends Response {
    public int level;
}
