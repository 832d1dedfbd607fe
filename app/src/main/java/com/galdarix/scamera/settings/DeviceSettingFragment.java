/*
 * Settings screen for one remote camera, identified by a DeviceSettingParam taken from the
 * arguments or the saved state. It picks a preference layout by sharing and online state and fills
 * it from the device found in the shared device-list ViewModel. Each toggle or sensitivity change
 * is sent to the camera through SignalService, which is bound while the fragment is started.
 * Renaming and sharing open other fragments; deletion, after a confirmation dialog, sends a stop
 * message by FCM and a delete request to the server. Replies arrive as broadcasts in receiveData,
 * which updates the title, leaves the screen or re-reads the device.
 */
package com.galdarix.scamera.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.WorkManager;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.App;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.DeviceSettingParam;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.SignalProtocol;
import com.galdarix.scamera.network.FCMSender;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.RequestDelCamera;
import com.galdarix.scamera.protocol.ResponseCameraStop;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseUpdateCameraName;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;

public class DeviceSettingFragment extends BasePreferenceFragment {

    /**
     * Holds the device id and online flag; onSaveInstanceState stores it so a recreated fragment
     * shows the same device.
     */
    protected DeviceSettingParam param;
    private Preference cameraName;
    private Preference appVersion;
    private SwitchPreferenceCompat deviceMoveDetect;
    private SwitchPreferenceCompat deviceNotification;
    private ListPreference deviceSensitivity;
    private SignalService signalService;

    public DeviceSettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // param must be ready before super.onCreate, because the base onCreate leads to
        // onCreatePreferences, which reads param to choose the layout.
        if (savedInstanceState == null) {
            param = DeviceSettingParam.fromBundle(getArguments());
        } else {
            Bundle bundle = savedInstanceState.getBundle("param");
            param = DeviceSettingParam.fromBundle(bundle);
        }

        super.onCreate(savedInstanceState);

        // Looked up after super.onCreate, once the layout exists; any of these can be null in a
        // layout that lacks the key.
        cameraName = findPreference("camera_name");
        appVersion = findPreference("app_version");
        deviceMoveDetect = findPreference(getString(R.string.camera_move_detect_key));
        deviceNotification = findPreference(getString(R.string.detect_noti_key));
        deviceSensitivity = findPreference(getString(R.string.sensitivity_key));
        if (deviceSensitivity != null) {
            // The chosen entry is known only when the list dialog closes, so it is sent from here.
            deviceSensitivity.setOnPreferenceChangeListener((preference, value) -> {
                Device device = deviceListViewModel.findDevice(param.deviceId);
                if (signalService != null && device != null)
                    signalService.sendReqFuncValue(device.firebaseId, param.deviceId, device.sessionId, FuncType.Sensitivity, (String) value);
                return true;
            });
        }

        refreshSetting();
    }

    void refreshSetting() {
        // Copies the cached device's state into the preferences. It is called on create and
        // whenever a REFRESH_DEVICE_SETTING broadcast arrives. setValueIndex treats
        // device.sensitivity as a list position, so 1 selects the second entry.
        Device device = deviceListViewModel.findDevice(param.deviceId);
        setTitle(device.name);
        cameraName.setSummary(device.name);
        appVersion.setSummary("android " + device.version);
        if(deviceMoveDetect != null) {
            deviceMoveDetect.setChecked(device.moveDetect);
        }
        if(deviceNotification != null) {
            deviceNotification.setChecked(device.notify);
        }
        if(deviceSensitivity != null) {
            deviceSensitivity.setValueIndex(device.sensitivity);
        }

        refreshNotiState();
    }

    /**
     * Notification and sensitivity are enabled only while movement detection is on; without that
     * switch in the layout, both keep the state the XML gives them.
     */
    void refreshNotiState() {
        if (deviceMoveDetect != null) {
            boolean checked = deviceMoveDetect.isChecked();
            if (!checked) {
                if(deviceNotification != null) {
                    deviceNotification.setEnabled(false);
                }
                if(deviceSensitivity != null) {
                    deviceSensitivity.setEnabled(false);
                }
            } else {
                if(deviceNotification != null) {
                    deviceNotification.setEnabled(true);
                }
                if(deviceSensitivity != null) {
                    deviceSensitivity.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle bundle = DeviceSettingParam.toBundle(param);
        outState.putBundle("param", bundle);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Device device = deviceListViewModel.findDevice(param.deviceId);
        if (preference.getKey().equals("camera_name")) {
            NavigationHelper.openNameEditFragment(getParentFragmentManager(), Device.toBundle(device));
            return true;
        } else if (preference.getKey().equals("device_del")) {
            SweetDialog sweetDialog = new SweetDialog(requireContext(), SweetDialog.WARNING_TYPE);
            sweetDialog.setTitle(R.string.camera_del);
            sweetDialog.setContentText(R.string.camera_del_desc);
            sweetDialog.setCancelable(true);
            sweetDialog.setCanceledOnTouchOutside(true);
            sweetDialog.setConfirmClickListener(sweetAlertDialog -> {
                // Uses the device found when the row was clicked; the outcome arrives later as the
                // ResponseDelCamera action in receiveData.
                requestRemoveCamera(device.deviceId, device.firebaseId);
                sweetDialog.dismissWithAnimation();
            });
            sweetDialog.show();
            return true;
        } else if (preference.getKey().equals("camera_share")) {
            NavigationHelper.openShareCameraFragment(getParentFragmentManager(), Device.toBundle(device));
            return true;
        } else if (preference.getKey().equals(getString(R.string.camera_move_detect_key))) {
            // The switch has already toggled, so the dependent preferences follow its new state
            // before the value is sent as "true" or "false".
            refreshNotiState();
            // Nothing is sent while the service is unbound or the device is not found, yet the
            // switch keeps its new state locally.
            if(signalService!=null && device!=null) {
                signalService.sendReqFuncValue(device.firebaseId, param.deviceId, device.sessionId, FuncType.MoveDetect, Boolean.toString(deviceMoveDetect.isChecked()));
            }

            return true;
        } else if (preference.getKey().equals(getString(R.string.detect_noti_key))) {
            if(signalService!=null && device!=null) {
                boolean value = deviceNotification.isChecked();
                signalService.sendReqFuncValue(device.firebaseId, param.deviceId, device.sessionId, FuncType.Notify, Boolean.toString(value));
                // Turning notifications back on cancels any work tagged with this device id, e.g.
                // MUTE_cam1 for device id cam1.
                if(value) {
                    WorkManager.getInstance(requireContext()).cancelAllWorkByTag("MUTE_" + param.deviceId);
                }
            }
            return true;
        } else if (preference.getKey().equals(getString(R.string.sensitivity_key))) {
            // A click only opens the list; the change listener set in onCreate sends the entry's
            // value string, while refreshSetting selects the entry by index.
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Device device = deviceListViewModel.findDevice(param.deviceId);
        // Shared devices get the trust layout whatever their online state; other devices get the
        // online or offline layout, so any preference may be absent.
        if(HelperUtil.isShared(device.userId)) {
            addPreferencesFromResource(R.xml.trust_device_settings);
        } else {
            if (param.isOnline) {
                addPreferencesFromResource(R.xml.device_settings);
            } else {
                addPreferencesFromResource(R.xml.offline_device_settings);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        getParentFragmentManager().popBackStack();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onBackPressed() {
        getParentFragmentManager().popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(App.getApp().getApplicationContext(), SignalService.class);
        // Bound through the application context from start to stop; signalService stays null until
        // onServiceConnected runs, so clicks before that send nothing.
        App.getApp().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        App.getApp().unbindService(conn);
        super.onStop();
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SignalService.LocalBinder binder = (SignalService.LocalBinder) service;
            signalService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            signalService = null;
        }
    };

    void requestRemoveCamera(String deviceId, String firebaseId) {
        ResponseCameraStop data = new ResponseCameraStop();
        // The camera is told to stop first, with this phone's FCM id in the payload, and then the
        // server gets the delete request for deviceId.
        data.firebaseId = HelperUtil.getFirebaseId();
        FCMSender.call(SignalProtocol.CameraStop, firebaseId, data);

        RequestDelCamera delCamera = new RequestDelCamera();
        delCamera.deviceId = deviceId;
        ServerHelper.getInstance().call("device/del", delCamera);
    }

    @Override
    protected void receiveData(String action, String result) {
        if (action.equals("ResponseUpdateCameraName")) {
            // Success is judged by comparing the numeric result with the ordinal of
            // ResponseCode.Success; any other value is shown raw in a toast.
            ResponseUpdateCameraName rep = gson.fromJson(result, ResponseUpdateCameraName.class);
            setLoading(false);
            if (rep.result == ResponseCode.Success.ordinal()) {
                setTitle(rep.name);
                cameraName.setSummary(rep.name);
            } else {
                Toast.makeText(App.getApp().getApplicationContext(), String.valueOf(rep.result), Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("ResponseDelCamera")) {
            setLoading(false);
            Toast.makeText(App.getApp().getApplicationContext(), getString(R.string.device_del_msg), Toast.LENGTH_SHORT).show();
            // Once the device is deleted this screen has nothing to show, so it pops itself.
            getParentFragmentManager().popBackStack();
        } else if (action.equals(FCMProtocol.ACTION_NET_ERROR)) {
            // Network and general errors only end the loading indicator.
            setLoading(false);
        } else if (action.equals(FCMProtocol.ACTION_ERROR)) {
            setLoading(false);
        } else if(action.equals("REFRESH_DEVICE_SETTING")) {
            refreshSetting();
        }
    }
}
