/*
 * SignalService.sendFuncValue fills it with its own device id, a FuncType ordinal and a value.
 */
package com.galdarix.scamera.protocol;

public class ResponseFunc extends Response {
    public String deviceId;
    public int type;
    public String value;
}
