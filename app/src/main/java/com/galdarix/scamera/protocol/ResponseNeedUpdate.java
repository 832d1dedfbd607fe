/*
 * Same shape as ResponseMaintenance: a single link string and nothing more.
 */
package com.galdarix.scamera.protocol;

public class ResponseNeedUpdate extends Response {
    public String link;
}
