package com.galdarix.scamera.model;

public class SessionDescription {
    /** Canonical lowercase form, such as "offer" or "answer". */
    public String type;
    public String description;
}
