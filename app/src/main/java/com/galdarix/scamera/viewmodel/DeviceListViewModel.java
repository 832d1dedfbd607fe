package com.galdarix.scamera.viewmodel;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.model.User;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.util.DeviceUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The signed-in user and the devices of the account (own and shared), shared by MainActivity and
 * its fragments. Every change is announced on getNotifyDevice(). Devices are live instances:
 * callers may change them and then call notifyChange.
 */
public class DeviceListViewModel extends AndroidViewModel {
    private static final String USER = "user";
    private static final String DEVICES = "devices";
    private static final String FUNC = Integer.toString(SignalProtocol.Func.ordinal());

    private final SavedStateHandle state;
    private final Gson gson = new Gson();
    private final MutableLiveData<User> user = new MutableLiveData<>();
    private final ArrayList<Device> devices = new ArrayList<>();
    private final MutableLiveData<ArrayList<NotifyDevice>> notifyDevice = new MutableLiveData<>();

    // A camera reports its state in Func packets; MainActivity only notifies, so the values are
    // applied here to keep the listed devices current.
    private final BroadcastReceiver funcReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!FUNC.equals(intent.getStringExtra(FCMProtocol.ACTION)))
                return;
            try {
                ResponseFunc func = gson.fromJson(intent.getStringExtra(FCMProtocol.RESULT), ResponseFunc.class);
                Device device = func == null ? null : findDevice(func.deviceId);
                if (device != null && apply(device, func.type, func.value))
                    notifyChange(device);
            } catch (RuntimeException ignored) {
                // a malformed packet changes nothing
            }
        }
    };

    public DeviceListViewModel(@NonNull Application application, @NonNull SavedStateHandle state) {
        super(application);
        this.state = state;
        LocalBroadcastManager.getInstance(application).registerReceiver(funcReceiver, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));
    }

    @Override
    protected void onCleared() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(funcReceiver);
    }

    /** Puts the user and devices into the saved state (as JSON). */
    public void onSaveInstanceState() {
        state.set(USER, user.getValue() == null ? null : user.getValue().toJson());
        state.set(DEVICES, gson.toJson(devices));
    }

    /** Restores what the saved state has and this (possibly new) model lacks. */
    public void onRestoreInstanceState() {
        String userJson = state.get(USER);
        if (user.getValue() == null && userJson != null)
            user.setValue(User.fromJson(userJson));
        String devicesJson = state.get(DEVICES);
        if (devices.isEmpty() && devicesJson != null)
            devices.addAll(Arrays.asList(gson.fromJson(devicesJson, Device[].class)));
    }

    public void setUser(User user) {
        this.user.setValue(user);
    }

    public User getUser() {
        return user.getValue();
    }

    public LiveData<User> getUserLiveData() {
        return user;
    }

    public LiveData<ArrayList<NotifyDevice>> getNotifyDevice() {
        return notifyDevice;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public Device findMyDevice() {
        return findDevice(DeviceUtil.getDeviceId());
    }

    public Device findDevice(String deviceId) {
        for (Device device : devices)
            if (device.deviceId != null && device.deviceId.equals(deviceId))
                return device;
        return null;
    }

    /** Adds a device, or replaces the entry with the same id. */
    public void addDevice(Device device) {
        if (device == null)
            return;
        Device old = findDevice(device.deviceId);
        if (old != null)
            devices.set(devices.indexOf(old), device);
        else
            devices.add(device);
        announce(device.deviceId);
    }

    public void addAll(ArrayList<Device> list) {
        if (list != null)
            devices.addAll(list);
        announce(null);
    }

    public void clear() {
        devices.clear();
        announce(null);
    }

    /**
     * role -1: the camera was deleted and leaves the list. Otherwise the device logged out: it
     * stays listed (the server lists offline devices too) but is marked offline.
     */
    public void removeDevice(String deviceId, int role) {
        Device device = findDevice(deviceId);
        if (device == null)
            return;
        if (role < 0) {
            devices.remove(device);
        } else {
            device.sessionId = 0;
            device.camOpened = false;
            device.role = role;
        }
        announce(deviceId);
    }

    public void notifyChange(Device device) {
        announce(device.deviceId);
    }

    public void notifyChange(String deviceId) {
        announce(deviceId);
    }

    public void notifyChangeAll() {
        announce(null);
    }

    private void announce(String deviceId) {
        ArrayList<NotifyDevice> list = new ArrayList<>();
        list.add(new NotifyDevice(deviceId));
        if (Looper.myLooper() == Looper.getMainLooper())
            notifyDevice.setValue(list);
        else
            notifyDevice.postValue(list);
    }

    /** Applies a Func value (FuncType ordinal) to the device; false when it carries no state. */
    private static boolean apply(Device device, int type, String value) {
        if (type < 0 || type >= FuncType.values().length || value == null)
            return false;
        switch (FuncType.values()[type]) {
            case Zoom: device.zoom = Float.parseFloat(value); break;
            case Light: device.light = Boolean.parseBoolean(value); break;
            case LowLight: device.lowLight = Integer.parseInt(value); break;
            case SwitchCamera: device.frontFace = Boolean.parseBoolean(value); break;
            case Audio: device.audio = Boolean.parseBoolean(value); break;
            case Notify: device.notify = Boolean.parseBoolean(value); break;
            case Sensitivity: device.sensitivity = Integer.parseInt(value); break;
            case MoveDetect: device.moveDetect = Boolean.parseBoolean(value); break;
            case Battery: device.battery = Integer.parseInt(value); break;
            default: return false;
        }
        return true;
    }
}
