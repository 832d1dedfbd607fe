/*
 * Holds a device id and a file path, with no checks on either.
 */
package com.galdarix.scamera.protocol;

public class RequestUploadCompleted {
    public String deviceId;
    public String filePath;
}
