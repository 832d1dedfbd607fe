/*
 * Binds one Device to a camera row: its name, the last JPEG stored for its device id in
 * EXDatabaseManager as the thumbnail, a state text and the battery level. Clicks on the row, the
 * events button and the settings button call the onOpen, onEvents and onSettings callbacks of the
 * ViewerItemBuilder passed to the constructor. The device counts as online when its sessionId is
 * non-zero; offline rows dim the thumbnail and hide the battery.
 */
package com.galdarix.scamera.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.scamera.R;
import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.ui.fragment.item.BaseItem;
import com.galdarix.scamera.ui.fragment.item.DeviceItem;

/**
 * A camera row: last frame, name, online and camera state, battery, events and settings buttons.
 */
public class DeviceInfoItemHolder extends ViewerItemHolder {
    private final ImageView thumbnail;
    private final TextView name, state, battery;

    public DeviceInfoItemHolder(ViewerItemBuilder itemBuilder, ViewGroup parent) {
        super(itemBuilder, R.layout.item_viewer_device, parent);
        thumbnail = itemView.findViewById(R.id.device_thumbnail);
        name = itemView.findViewById(R.id.device_name);
        state = itemView.findViewById(R.id.device_state);
        battery = itemView.findViewById(R.id.device_battery);
    }

    @Override
    public void updateFromItem(BaseItem item) {
        Device device = ((DeviceItem) item).device;
        name.setText(device.name);
        // The last frame the camera sent (or the viewer saved on exit), as JPEG bytes.
        byte[] jpg = EXDatabaseManager.getInstance().getImage(device.deviceId);
        // No stored image and bytes that cannot be decoded both leave bitmap null, so both fall
        // back to empty_camera.
        Bitmap bitmap = jpg == null ? null : BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageResource(R.drawable.empty_camera);
        }
        // Listeners are set again on every bind, so a recycled row acts on the device it shows
        // now.
        itemView.setOnClickListener(v -> itemBuilder.onOpen.onClickItem(device));
        itemView.findViewById(R.id.button_device_events).setOnClickListener(v -> itemBuilder.onEvents.onClickItem(device));
        itemView.findViewById(R.id.button_device_settings).setOnClickListener(v -> itemBuilder.onSettings.onClickItem(device));
        // Example: sessionId 0 shows the offline text, alpha 0.4 and no battery; a non-zero
        // sessionId with camOpened true shows the camera-on text at full alpha.
        boolean online = device.sessionId != 0;
        if (!online) {
            state.setText(R.string.device_state_offline);
        } else if (device.camOpened) {
            state.setText(R.string.device_state_camera_on);
        } else {
            state.setText(R.string.device_state_camera_off);
        }
        thumbnail.setAlpha(online ? 1f : 0.4f);
        battery.setVisibility(online ? View.VISIBLE : View.GONE);
        // The battery text is set even while the view is hidden, so it is already current whenever
        // the row shows it.
        battery.setText(itemView.getContext().getString(R.string.device_battery, device.battery));
    }
}
