/*
 * Wraps one device so the list shows it with the device row holder.
 */
package com.galdarix.scamera.ui.fragment.item;

import com.galdarix.scamera.model.Device;

/**
 * A camera row.
 */
public class DeviceItem extends BaseItem {
    public final Device device;

    public DeviceItem(Device device) {
        this.device = device;
    }
}
