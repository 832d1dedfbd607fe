/*
 * Holds a list of TrustUser entries under the field name emails.
 */
package com.galdarix.scamera.protocol;

import com.galdarix.scamera.model.TrustUser;

import java.util.ArrayList;

public class ResponseShareCamera extends Response {
    public ArrayList<TrustUser> emails;
}
