/*
 * Response subtype holding a list of EventMetadata entries, possibly null.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.EventMetadata;

import java.util.List;

public class ResponseGetEventMetadataBulk extends Response {
    public List<EventMetadata> metadataList;
}
