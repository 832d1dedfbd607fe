/*
 * SignalService.sendReqFuncValue fills it with the target device id, a FuncType ordinal and a
 * value.
 */
package com.galdarix.scamera.protocol;

public class ResponseReqFunc extends Response {
    public String deviceId;
    public int type;
    public String value;
}
