package com.galdarix.scamera.model;

/**
 * What the server keeps about a recorded event.
 */
public class EventMetadata {
    public String fileId;
    /** Base64 JPEG. */
    public String thumbnail;
    public long durationMillis;
}
