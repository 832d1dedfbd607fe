package com.galdarix.scamera.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * ICE servers for the peer connections, given at login.
 */
public class TurnConfig {
    public List<String> urls;
    public String username;
    public String credential;

    public static TurnConfig fromJson(String json) {
        return new Gson().fromJson(json, TurnConfig.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
