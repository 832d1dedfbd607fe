// Stand-in for com.google.android.gms:play-services-ads (no usable version served): ads never fill.
package com.google.android.gms.ads;

/** Callers read only the message. */
public class AdError {
    private final String message;

    public AdError(int code, String message, String domain) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
