package com.galdarix.scamera.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.SavedStateHandle;

import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.User;
import com.galdarix.scamera.network.INetworkHandler;
import com.galdarix.scamera.network.NetworkHandlerExcutor;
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
public class DeviceListViewModel extends AndroidViewModel implements INetworkHandler {
    private static final String USER = "user";
    private static final String DEVICES = "devices";

    private final SavedStateHandle state;
    private final Gson gson = new Gson();
    private final NetworkHandlerExcutor networkHandlerExcutor = new NetworkHandlerExcutor(this);
    private final MutableLiveData<User> user = new MutableLiveData<>();
    private final ArrayList<Device> devices = new ArrayList<>();
    private final MutableLiveData<ArrayList<NotifyDevice>> notifyDevice = new MutableLiveData<>();

    public DeviceListViewModel(@NonNull Application application, @NonNull SavedStateHandle state) {
        super(application);
        this.state = state;
        networkHandlerExcutor.register();
    }

    @Override
    protected void onCleared() {
        networkHandlerExcutor.unregister();
    }

    // A camera reports its state in Func packets; MainActivity only notifies, so the values are
    // applied here to keep the listed devices current.
    @Override
    public void handle(ResponseFunc func) {
        Device device = findDevice(func.deviceId);
        if (device != null && apply(device, func.type, func.value))
            notifyChange(device);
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
        notifyDevice.setValue(list);
    }

    /** Applies a Func value (FuncType ordinal) to the device; false when it carries no state. */
    private static boolean apply(Device device, int type, String value) {
        if (type < 0 || type >= FuncType.values().length || value == null)
            return false;
        switch (FuncType.values()[type]) {
            case Zoom:
                device.zoom = Float.parseFloat(value);
                break;
            case Light:
                device.light = Boolean.parseBoolean(value);
                break;
            case LowLight:
                device.lowLight = Integer.parseInt(value);
                break;
            case SwitchCamera:
                device.frontFace = Boolean.parseBoolean(value);
                break;
            case Audio:
                device.audio = Boolean.parseBoolean(value);
                break;
            case Notify:
                device.notify = Boolean.parseBoolean(value);
                break;
            case Sensitivity:
                device.sensitivity = Integer.parseInt(value);
                break;
            case MoveDetect:
                device.moveDetect = Boolean.parseBoolean(value);
                break;
            case Battery:
                device.battery = Integer.parseInt(value);
                break;
            default:
                return false;
        }
        return true;
    }
}
