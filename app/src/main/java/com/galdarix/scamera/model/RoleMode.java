package com.galdarix.scamera.model;

/**
 * The role a phone plays. The ordinal is stored and sent, so Camera must stay 0.
 */
public enum RoleMode {
    Camera,
    Viewer
}
