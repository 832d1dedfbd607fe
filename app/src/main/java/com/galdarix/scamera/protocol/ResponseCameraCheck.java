/*
 * Field-free Response subtype, so Gson writes it as an empty object.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraCheck extends Response {
}
