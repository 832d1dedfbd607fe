/*
 * Empty Response subtype: nothing beyond its type travels with it.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraWakeupRes extends Response {
}
