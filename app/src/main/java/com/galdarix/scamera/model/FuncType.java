package com.galdarix.scamera.model;

/**
 * Remote controls and states of a camera; the ordinal goes over the wire in Func/ReqFunc.
 */
public enum FuncType {
    Zoom,
    Light,
    LowLight,
    Siren,
    SwitchCamera,
    Audio,
    Notify,
    ViewerCount,
    Sensitivity,
    MoveDetect,
    Battery
}
