/*
 * Empty Response subtype, written by Gson as an empty JSON object.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraStopRes extends Response {
}
