/*
 * Holds the list of file ids for one bulk metadata lookup.
 */
package com.galdarix.scamera.protocol;

import java.util.List;

public class RequestGetEventMetadataBulk {
    public List<String> fileIds;
}
