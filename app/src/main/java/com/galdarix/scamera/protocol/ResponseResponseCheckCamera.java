/*
 * Empty Response subtype with nothing but its type to convey.
 */
package com.galdarix.scamera.protocol;

public class ResponseResponseCheckCamera extends Response {
}
