/*
 * Response subtype carrying one TrustUser object as its only field.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.TrustUser;

public class ResponseDelShareUser extends Response {
    public TrustUser trustUser;
}
