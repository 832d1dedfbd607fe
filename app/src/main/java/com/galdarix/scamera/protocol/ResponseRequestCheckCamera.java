/*
 * Response subtype whose only content is a firebase id string.
 */
package com.galdarix.scamera.protocol;

public class ResponseRequestCheckCamera extends Response {
    public String firebaseId;
}
