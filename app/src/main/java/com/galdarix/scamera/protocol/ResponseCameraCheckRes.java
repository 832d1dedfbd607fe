/*
 * Another field-free Response subtype: it marks a packet kind and carries no data.
 */
package com.galdarix.scamera.protocol;

public class ResponseCameraCheckRes extends Response {
}
