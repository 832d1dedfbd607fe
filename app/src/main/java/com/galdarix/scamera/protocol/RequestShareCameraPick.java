/*
 * Like RequestShareCamera, but names a TrustUser instead of an email.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.TrustUser;

public class RequestShareCameraPick {
    public TrustUser trustUser;
    public long deviceDbId;
}
