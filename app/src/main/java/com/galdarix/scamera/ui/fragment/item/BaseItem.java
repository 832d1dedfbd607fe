package com.galdarix.scamera.ui.fragment.item;

/**
 * A row of the device list.
 */
public abstract class BaseItem {
}
