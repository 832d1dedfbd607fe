/*
 * Field-free Response subtype whose serialized body has no members.
 */
package com.galdarix.scamera.protocol;

public class ResponseGetCameraDevice extends Response {
}
