package com.galdarix.scamera.protocol;

/**
 * Base of every Gson payload that travels over the signal channel, FCM or the server API.
 */
public class Response {
}
