/*
 * Another empty Response subtype, serialized without any members.
 */
package com.galdarix.scamera.protocol;

public class ResponsePreAuth extends Response {
}
