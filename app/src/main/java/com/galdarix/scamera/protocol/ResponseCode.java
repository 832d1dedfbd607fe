package com.galdarix.scamera.protocol;

/**
 * Result codes sent by the server; the ordinal is the value on the wire.
 */
public enum ResponseCode {
    Success,
    MaxViewerExceeded
}
