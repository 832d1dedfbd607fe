package com.galdarix.scamera.util;

public interface ResultCallback {
    /** 0 on success (granted), -1 otherwise. */
    void onResult(int result);
}
