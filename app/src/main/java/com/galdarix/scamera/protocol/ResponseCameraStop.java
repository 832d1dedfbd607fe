/*
 * Response subtype holding a single firebase id string and nothing else.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraStop extends Response {
    public String firebaseId;
}
