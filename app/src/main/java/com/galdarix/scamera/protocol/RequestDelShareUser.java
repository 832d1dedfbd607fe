/*
 * Pairs a TrustUser with the numeric database id of a device.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.TrustUser;

public class RequestDelShareUser {
    public TrustUser trustUser;
    public long deviceDbId;
}
