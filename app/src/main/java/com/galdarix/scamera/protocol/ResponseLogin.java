/*
 * Login reply with a result code, signal flag, user info and key.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.User;

public class ResponseLogin extends Response {
    public int result;
    public boolean useSignal;
    public User userInfo;
    public String key;
}
