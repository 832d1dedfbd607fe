/*
 * Login payload: token, device id, firebase id, plus OS and app version details.
 */
package com.galdarix.scamera.protocol;

public class RequestLogin {
    public String token;
    public String deviceId;
    public String firebaseId;
    public int osVersion;
    public int versionCode;
    public String model;
    public String version;
}
