/*
 * Holds the three tap handlers that all list rows share; ViewerListAdapter hands this one instance
 * to every holder it creates.
 */
package com.galdarix.scamera.ui.fragment;

import com.galdarix.scamera.model.Device;

/**
 * What the list rows do when tapped, supplied by ViewerFragment.
 */
public class ViewerItemBuilder {
    /**
     * Package-private and final, fixed once in the constructor.
     */
    final OnClickGesture<Device> onOpen;
    final OnClickGesture<Device> onEvents;
    final OnClickGesture<Device> onSettings;

    public ViewerItemBuilder(OnClickGesture<Device> onOpen, OnClickGesture<Device> onEvents, OnClickGesture<Device> onSettings) {
        this.onOpen = onOpen;
        this.onEvents = onEvents;
        this.onSettings = onSettings;
    }
}
