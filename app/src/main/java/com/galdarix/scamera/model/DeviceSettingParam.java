/*
 * Carries a device id and its online flag to the device settings screen through a Bundle; toBundle
 * and fromBundle share the two keys, so both must change together.
 */
package com.galdarix.scamera.model;

import android.os.Bundle;

/**
 * Arguments of the device settings screen.
 */
public class DeviceSettingParam {
    public String deviceId;
    public boolean isOnline;

    public static DeviceSettingParam fromBundle(Bundle bundle) {
        // A null bundle gives null; missing keys give a null id and false.
        if (bundle == null)
            return null;
        DeviceSettingParam param = new DeviceSettingParam();
        param.deviceId = bundle.getString("deviceId");
        param.isOnline = bundle.getBoolean("isOnline");
        return param;
    }

    public static Bundle toBundle(DeviceSettingParam param) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", param.deviceId);
        bundle.putBoolean("isOnline", param.isOnline);
        return bundle;
    }
}
