package com.galdarix.scamera.model;

/**
 * An account a camera is shared with.
 */
public class TrustUser {
    public String email;
    public String providerId;
}
