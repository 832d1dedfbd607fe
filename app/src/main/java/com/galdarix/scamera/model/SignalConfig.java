package com.galdarix.scamera.model;

import com.google.gson.Gson;

/**
 * Address of the signal server, given at login.
 */
public class SignalConfig {
    public String ip;
    public int port;

    public static SignalConfig fromJson(String json) {
        return new Gson().fromJson(json, SignalConfig.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
