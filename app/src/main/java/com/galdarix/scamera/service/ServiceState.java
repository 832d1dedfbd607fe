package com.galdarix.scamera.service;

/** What a started service is asked to do (extra "SERVICE_STATE"). */
public enum ServiceState {
    OpenCamera
}
