/*
 * Carries a list of file id strings, unchecked, so possibly null.
 */
package com.galdarix.scamera.protocol;

import java.util.List;

public class RequestDeleteEventMetadata {
    public List<String> fileIds;
}
