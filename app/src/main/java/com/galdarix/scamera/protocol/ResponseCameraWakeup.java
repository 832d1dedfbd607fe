/*
 * Data-free Response subtype whose meaning lies only in its class.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraWakeup extends Response {
}
