/*
 * Response subtype holding one link string and no other data.
 */
package com.galdarix.scamera.protocol;

public class ResponseMaintenance extends Response {
    public String link;
}
