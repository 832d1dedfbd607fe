/*
 * Runs the app's main screen. It loads the signed-in user from the launch extras or the cache,
 * opens the camera or viewer screen for this device's role, and updates a device-list view model
 * from server responses delivered to the handle overloads. It binds to SignalService and sends
 * function commands through it. A turn-off request that arrives from a notification before the
 * service is bound is parked in pendingTurnOffDeviceId and replayed by onServiceConnected or the
 * device-list handler. A notification deep link sets pendingDeviceId and pendingAction, which are
 * used at once in handleIntent or later by the notify-device observer once the device is known.
 * Bottom navigation, the role picker and the back dispatcher all work on one fragment container,
 * and the fragment in it decides what the toolbar and the role header show.
 */
package com.galdarix.scamera;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.User;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseCameraOpen;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseDelCamera;
import com.galdarix.scamera.protocol.ResponseDeviceList;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.protocol.ResponseLogoutDevice;
import com.galdarix.scamera.protocol.ResponseUpdateCameraRole;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.settings.MainSettingsFragment;
import com.galdarix.scamera.ui.dialog.ReviewDialog;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.ui.view.RoleSelectionLayout;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.galdarix.scamera.viewmodel.DeviceListViewModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.util.List;

/**
 * Serves as both the bottom-navigation listener and the billing purchase listener. The handle
 * overloads, setLoading, loadNativeAds and permissionHelper come from the base activity, not from
 * this class.
 */
public class MainActivity extends BaseActivity implements NavigationBarView.OnItemSelectedListener, PurchasesUpdatedListener {

    /**
     * Role picker whose clicks go to setRoleSelection. Its selection is also set from the stored
     * device role and from role-change responses.
     */
    private RoleSelectionLayout roleSelection;
    private BottomNavigationView bottomNavigationView;
    /**
     * Header row around the role picker. It is hidden while settings, storage or any screen that
     * uses the action bar is shown.
     */
    private View roleSelectionHeader;

    /**
     * Lets the view model write its state before the bundle is saved. When onCreate later gets a
     * saved bundle, it calls onRestoreInstanceState and expects to find both the user and this
     * device again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        deviceListViewModel.onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    /**
     * Built in onCreate with a SavedStateViewModelFactory. Every response handler and the
     * deep-link logic look devices up in it.
     */
    protected DeviceListViewModel deviceListViewModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Created before handleIntent runs, because the deep-link path looks up a device in it
        // straight away.
        deviceListViewModel = new ViewModelProvider(this,
                new SavedStateViewModelFactory(getApplication(), this)).get(DeviceListViewModel.class);

        // Runs on every creation, recreation included, so a notification action or deep link is
        // handled before the user is resolved.
        handleIntent(getIntent());

        if (savedInstanceState == null) {
            // On a fresh start, ads are loaded only when none are already available.
            if (!App.getApp().isAdAvailable()) {
                loadNativeAds();
            }

            // A user passed in the launch extras is cached as JSON, so a later launch without it,
            // such as one from a notification, can rebuild the user from the cache.
            User user = User.fromBundle(getIntent().getExtras());
            if (user != null) {
                HelperUtil.set("cached_user", user.toJson());
            } else {
                String json = HelperUtil.getString("cached_user");
                if (!json.isEmpty()) {
                    user = User.fromJson(json);
                }
            }

            // With no user from extras or cache and no device-id extra, login replaces this screen
            // and the rest of setup is skipped.
            if (user == null && getIntent().hasExtra(FCMProtocol.OBJECT_MOVE) == false
                            && getIntent().hasExtra("deviceId") == false)
            {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            if (user != null) {
                deviceListViewModel.setUser(user);
            }
            setLoading(false);
        } else {
            // On recreation the view model restores its state. If either the user or this device's
            // own entry is missing, the user is sent to login instead.
            deviceListViewModel.onRestoreInstanceState();
            if (deviceListViewModel.getUser() == null || deviceListViewModel.findMyDevice() == null) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
            setLoading(false);
            // Unlike the fresh-start path, ads are reloaded on every recreation whether or not one
            // is available.
            loadNativeAds();
        }

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(this);
        roleSelectionHeader = findViewById(R.id.ll_role_selection_header);
        roleSelection = findViewById(R.id.role_selection_layout);

        roleSelection.setRollClickListener(this::setRoleSelection);
        // Shows the Up arrow only while the back stack holds at least one entry. The block below
        // applies the same rule once for the starting stack.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
        }

        // When this device's entry is already known, its role and name are stored and its screen
        // opened. This happens only on an empty back stack, so a restored stack is not pushed
        // over. The camera role goes through the permission chain without a server call.
        Device device = deviceListViewModel.findMyDevice();
        if (device != null) {
            HelperUtil.set(Const.ROLE, device.role);
            HelperUtil.set(Const.NAME, device.name);
            roleSelection.setSelection(this, device.role);

            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                if (device.role == RoleMode.Camera.ordinal()) {
                    changeCameraFragment(false);
                } else {
                    NavigationHelper.gotoMainFragment(getSupportFragmentManager(), getIntent().getExtras());
                }
            }
        }

        // Binds through the application context. The binding is released in onDestroy only while
        // isBound is true.
        Intent intent = new Intent(App.getApp().getApplicationContext(), SignalService.class);
        isBound = App.getApp().bindService(intent, conn, Context.BIND_AUTO_CREATE);

        // On the viewer screen, Back asks for confirmation and finishes the activity on Yes.
        // Elsewhere it pops one fragment. With an empty stack it disables itself so the dispatcher
        // falls through to default handling, then re-enables itself for the next press.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isViewerFragment()) {
                    SweetDialog dialog = new SweetDialog(MainActivity.this, SweetDialog.NORMAL_TYPE);
                    dialog.setTitleTextResId(R.string.exit_dialog_title);
                    dialog.setContentTextResId(R.string.exit_dialog_desc);
                    dialog.setConfirmText(getString(R.string.yes));
                    dialog.setCancelText(getString(R.string.no));
                    dialog.setConfirmClickListener(d -> finish());
                    dialog.showCancelButton(true);
                    dialog.show();
                }
                else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Billing must be set up before the observer is attached. Its connection callbacks are
        // empty, so nothing waits on setup.
        initialize();
        // Runs whenever the view model reports a device change. The first time this device's
        // stored name is still empty, its role and name are saved and its screen opened, as in the
        // block above. Any deep link left pending because its device was unknown is retried here
        // and cleared only once that device is found.
        deviceListViewModel.getNotifyDevice().observe(this, deviceId -> {
            Device myDevice = deviceListViewModel.findMyDevice();
            if (myDevice != null) {
                String name = HelperUtil.getString(Const.NAME);
                // update role selection only for first time
                if (name.isEmpty()) {
                    HelperUtil.set(Const.ROLE, myDevice.role);
                    HelperUtil.set(Const.NAME, myDevice.name);
                    roleSelection.setSelection(this, myDevice.role);

                    // Auto-open fragment only when no fragment is on backstack yet
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        if (myDevice.role == RoleMode.Camera.ordinal()) {
                            changeCameraFragment(false);
                        } else {
                            NavigationHelper.gotoMainFragment(getSupportFragmentManager(), getIntent().getExtras());
                        }
                    }
                }
            }

            if (pendingDeviceId != null) {
                Device targetDevice = deviceListViewModel.findDevice(pendingDeviceId);
                if (targetDevice != null) {
                    Bundle bundle = Device.toBundle(targetDevice);
                    if ("live".equals(pendingAction)) {
                        NavigationHelper.openViewerFragment(getSupportFragmentManager(), bundle);
                    } else {
                        NavigationHelper.openEventsActivity(this, bundle);
                    }
                    pendingDeviceId = null;
                    pendingAction = null;
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which the notify-device observer reads
        // for extras when it opens the main screen.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Deep-link target and screen, kept until the device appears in the view model. The value
     * "live" opens the viewer; any other value opens the events screen.
     */
    private String pendingDeviceId;
    private String pendingAction;
    /**
     * Device whose notifications should be turned off, kept until both the signal service and that
     * device's entry are available.
     */
    private String pendingTurnOffDeviceId;

    // Data cho chức năng Mute
    private void showMuteDialog(String deviceId) {
        Device device = deviceListViewModel.findDevice(deviceId);
        if (device == null) {
            return;
        }

        // The item order matters: the confirm handler maps indexes 0 to 3 to 1, 8 and 24 hours,
        // and to -1 for "until turned on".
        String[] items = {
                getString(R.string.mute_for_1h),
                getString(R.string.mute_for_8h),
                getString(R.string.mute_for_24h),
                getString(R.string.mute_until_on)
        };
        // One-element array so the choice lambda can change it. It starts at 0 to match the
        // preselected first item, so confirming without a tap mutes for one hour.
        int[] selectedIndex = {0};

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.mute_dialog_title);
        builder.setSingleChoiceItems(items, 0, (dialog, which) -> {
            selectedIndex[0] = which;
        });
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            int hours = 0;
            switch (selectedIndex[0]) {
                case 0: hours = 1;   break;
                case 1: hours = 8;   break;
                case 2: hours = 24;  break;
                // A value of -1 makes dispatchMuteCommand skip scheduling, so notifications stay
                // off until turned on again.
                case 3: hours = -1;  break;
            }
            dispatchMuteCommand(deviceId, hours);
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Does nothing if the device is unknown or the service is unbound. For positive hours it
     * queues a delayed job carrying the device's ids; for example, 8 queues a job delayed 8 hours
     * and tagged MUTE_ followed by the device id.
     */
    private void dispatchMuteCommand(String deviceId, int hours) {
        Device device = deviceListViewModel.findDevice(deviceId);
        if (device == null || signalService == null) return;

        // 1. Ngay lập tức báo SignalServer cho lệnh mute bằng cách gọi màn lệnh Notification=false.
        device.notify = false;
        signalService.sendReqFuncValue(
                device.firebaseId,
                device.deviceId,
                device.sessionId,
                FuncType.Notify,
                "false"
        );

        // 2. Hủy bỏ bất kỳ lịch trình Unmute rảnh nào đang chờ (nếu có)
        cancelMuteWork(deviceId);

        // 3. Nếu đây không phải là tùy chọn 'Mute Cho đến khi bật', hãy tạo một Worker
        if (hours > 0) {
            // Tạo một 'Input Data' để truyền ID thiết bị và firebaseId vào Worker khi nó chạy
            androidx.work.Data inputData = new androidx.work.Data.Builder()
                    .putString("firebaseId", device.firebaseId)
                    .putString("deviceId", device.deviceId)
                    .build();

            // Đặt Work Request cho UnmuteWorker
            androidx.work.OneTimeWorkRequest unmuteRequest =
                    new androidx.work.OneTimeWorkRequest.Builder(com.galdarix.scamera.work.UnmuteWorker.class)
                            // Delay bằng chính số giờ mà User muốn Mute
                            .setInitialDelay(hours, java.util.concurrent.TimeUnit.HOURS)
                            .setInputData(inputData)
                            // Thêm một 'Tag' để sau này có thể hủy Job này dễ dàng
                            .addTag("MUTE_" + deviceId)
                            .build();

            // Gửi lệnh cho WorkManager xử lý
            androidx.work.WorkManager.getInstance(this).enqueue(unmuteRequest);
        }

        // Gửi Broadcast Update UI Settings
        android.content.Intent intent = new android.content.Intent(com.galdarix.scamera.protocol.FCMProtocol.ACTION_FCM_DATA);
        intent.putExtra(com.galdarix.scamera.protocol.FCMProtocol.ACTION, "REFRESH_DEVICE_SETTING");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Cancels by the same MUTE_ tag used when enqueuing, so a new mute replaces any earlier timer
     * instead of adding a second one.
     */
    public void cancelMuteWork(String deviceId) {
        androidx.work.WorkManager.getInstance(this).cancelAllWorkByTag("MUTE_" + deviceId);
    }

    /**
     * Clears the notification named by noti_id, runs a turn-off or mute action, and records any
     * deep link. A turn-off is sent at once when the service is bound and parked otherwise.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {

            // -1 is the default when no notification id was passed.
            int notiId = intent.getIntExtra("noti_id", -1);
            if (notiId != -1) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notiId);
            }


            String deepLinkDeviceId = null;
            // The object-move extra wins when both keys are present.
            if (intent.hasExtra(FCMProtocol.OBJECT_MOVE)) {
                deepLinkDeviceId = intent.getStringExtra(FCMProtocol.OBJECT_MOVE);
            } else if (intent.hasExtra("deviceId")) {
                deepLinkDeviceId = intent.getStringExtra("deviceId");
            }

            // Handle notification turn-off and mute actions
            if (intent.getAction() != null && intent.getAction().equals("com.galdarix.scamera.ACTION_TURN_OFF_NOTI")) {
                // The action paths read device_id, which is a different key from the deviceId
                // deep-link extra.
                String deviceId = intent.getStringExtra("device_id");
                android.util.Log.d("CCNoti", "handleIntent: ACTION_TURN_OFF_NOTI for device: " + deviceId);
                if (deviceId != null) {
                    if (signalService != null) {
                        dispatchTurnOffCommand(deviceId);
                    } else {
                        android.util.Log.d("CCNoti", "signalService not ready, setting pendingTurnOffDeviceId");
                        pendingTurnOffDeviceId = deviceId;
                    }
                }
            } else if (intent.getAction() != null && intent.getAction().equals("com.galdarix.scamera.ACTION_MUTE")) {
                String deviceId = intent.getStringExtra("device_id");
                if (deviceId != null) {
                    showMuteDialog(deviceId);
                }
            }

            String targetScreen = intent.getStringExtra("target_screen");
            // A missing or empty target_screen falls back to "event", which opens the events
            // screen, not the live viewer.
            if (TextUtils.isEmpty(targetScreen)) {
                targetScreen = "event";
            }

            // After the target is recorded, the deep-link extras are removed from this intent.
            // Later reads of it, such as getIntent().getExtras() when the main screen opens, then
            // no longer carry them.
            if (!TextUtils.isEmpty(deepLinkDeviceId)) {
                // Save it to automatically open later when the device list is ready
                pendingDeviceId = deepLinkDeviceId;
                pendingAction = targetScreen;

                intent.removeExtra(FCMProtocol.OBJECT_MOVE);
                intent.removeExtra("deviceId");
                intent.removeExtra("link");
                intent.removeExtra("image_link");
                intent.removeExtra("target_screen");
                intent.removeExtra("noti_id");

                // If the device is already listed, its screen opens now and the pending values are
                // cleared. Otherwise the notify-device observer opens it once the device arrives.
                Device device = deviceListViewModel.findDevice(deepLinkDeviceId);
                if (device != null) {
                    Bundle bundle = Device.toBundle(device);
                    if ("live".equals(pendingAction)) {
                        NavigationHelper.openViewerFragment(getSupportFragmentManager(), bundle);
                    } else {
                        NavigationHelper.openEventsActivity(this, bundle);
                    }
                    pendingDeviceId = null;
                    pendingAction = null;
                }
            }
        }
    }
    /**
     * A long-press listener that returns true consumes the press, so the bottom-bar items show no
     * tooltip.
     */
    private void disableMenuTooltip() {
        // remove long click menu
        View.OnLongClickListener listener = v -> true;
        findViewById(R.id.nav_home).setOnLongClickListener(listener);
        findViewById(R.id.nav_storage).setOnLongClickListener(listener);
        findViewById(R.id.nav_menu).setOnLongClickListener(listener);
    }

    /**
     * Called by the role picker. Camera goes through the permission chain and then asks the server
     * to change the role; Viewer asks the server directly. The screen changes only when the
     * ResponseUpdateCameraRole arrives. Picking the role already on screen does nothing.
     */
    public void setRoleSelection(int mode) {
        if (mode == RoleMode.Camera.ordinal() && !isCameraFragment()) {
            changeCameraFragment(true);
        } else if (mode == RoleMode.Viewer.ordinal() && !isViewerFragment()) {
            ServerHelper.getInstance().updateCameraRole(mode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each time the menu is created or recreated, the Up arrow and role header are refreshed
        // for the current fragment.
        super.onCreateOptionsMenu(menu);
        refreshRoleSelectionView();
        return true;
    }

    /**
     * Screens other than settings, camera, viewer and storage get an Up arrow and no role header.
     * For those four, tooltips are disabled; settings and storage hide the header, and camera and
     * viewer show it.
     */
    public void refreshRoleSelectionView() {
        ActionBar actionBar = getSupportActionBar();
        if (showActionBar()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            roleSelectionHeader.setVisibility(View.GONE);
        } else {
            disableMenuTooltip();
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(false);
            if (isMainSettingFragment() || isStorageFragment()) {
                roleSelectionHeader.setVisibility(View.GONE);
            }
            else {
                roleSelectionHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow goes through the back dispatcher, so it follows the same rules as
        // the Back key, including the exit prompt on the viewer screen.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Selecting the home item fires onNavigationItemSelected, which opens the main screen unless
     * the viewer is showing.
     */
    public void gotoHome() {
        bottomNavigationView.setSelectedItemId(R.id.nav_home);
    }

    public void setVisibleBottomNavigation(boolean visible) {
        bottomNavigationView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    boolean showActionBar() {
        if (isMainSettingFragment() || isCameraFragment() || isViewerFragment() || isStorageFragment()) {
            return false;
        }
        return true;
    }

    /**
     * This check and the three after it look only at the fragment now in fragment_holder, not at
     * the back stack.
     */
    boolean isMainSettingFragment() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return frg instanceof MainSettingsFragment;
    }

    boolean isStorageFragment() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return frg instanceof StorageFragment;
    }

    boolean isCameraFragment() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return frg instanceof CameraFragment;
    }

    boolean isViewerFragment() {
        Fragment frg = getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        return frg instanceof ViewerFragment;
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Each sender checks it
     * before use.
     */
    private SignalService signalService;
    /**
     * Set from the return value of bindService and again on connection. It guards the single
     * unbind in onDestroy.
     */
    private boolean isBound = false;
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            android.util.Log.d("CCNoti", "onServiceConnected");
            SignalService.LocalBinder myBinder = (SignalService.LocalBinder) binder;
            signalService = myBinder.getService();
            isBound = true;

            // Process pending off request if any
            if (pendingTurnOffDeviceId != null && deviceListViewModel.findDevice(pendingTurnOffDeviceId) != null) {
                android.util.Log.d("CCNoti", "Processing pending turn off for: " + pendingTurnOffDeviceId);
                dispatchTurnOffCommand(pendingTurnOffDeviceId);
                pendingTurnOffDeviceId = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            signalService = null;
        }
    };

    @Override
    public void onDestroy() {
        // Unbinds through the same application context used to bind. Any exception is printed, so
        // teardown still reaches super.onDestroy.
        if (isBound) {
            try {
                App.getApp().unbindService(conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isBound = false;
        }

        super.onDestroy();
    }

    /**
     * Only a camera result of 0 continues. The overlay and battery-optimization checks go on to
     * the switch whatever they return.
     */
    void changeCameraFragment(boolean network) {
        permissionHelper.callCameraPermission(cameraResult -> {
            if (cameraResult == 0) {
                permissionHelper.checkOverlayPermission(overlayResult -> {
                    permissionHelper.checkBatteryOptimizations(batteryResult -> {
                        changeCameraFragmentImpl(network);
                    });
                });
            }
        });
    }

    void changeCameraFragmentImpl(boolean network) {
        // With network true, only the server is asked to change role, and the screen switches when
        // its response arrives. With false, the picker and the camera screen change locally at
        // once.
        if (network) {
            ServerHelper.getInstance().updateCameraRole(RoleMode.Camera.ordinal());
        } else {
            roleSelection.setSelection(this, RoleMode.Camera.ordinal());
            NavigationHelper.openCameraFragment(getSupportFragmentManager());
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Closes the role picker on any tab tap, then opens the tab's screen unless it is already
        // shown. Home is skipped while the viewer is open, so the viewer is not replaced.
        // Returning true marks every tapped item as selected.
        if (roleSelection != null)
            roleSelection.hideRoleSelection();
        switch (item.getItemId()) {
            case R.id.nav_home:
                if (!isViewerFragment()) //not viewer fragment
                    NavigationHelper.gotoMainFragment(getSupportFragmentManager(), null);
                break;
            case R.id.nav_menu:
                if (!isMainSettingFragment())
                    NavigationHelper.openMainSettingFragment(getSupportFragmentManager());
                break;
            case R.id.nav_storage:
                if (!isStorageFragment())
                    NavigationHelper.openStorageFragment(getSupportFragmentManager());
                break;
        }
        return true;
    }

    @Override
    public void handle(ResponseUpdateCameraRole res) {
        HelperUtil.set(Const.ROLE, res.mode);
        roleSelection.setSelection(this, res.mode);

        if (res.mode == RoleMode.Camera.ordinal()) {
            NavigationHelper.openCameraFragment(getSupportFragmentManager());
        }
        else if (res.mode == RoleMode.Viewer.ordinal()) {
            gotoHome();
        }

        if(signalService != null)
            signalService.sendCameraRole(res);
    }

    @Override
    public void handle(ResponseJoin res) {
        // A join refused because too many viewers are connected shows a dialog that only its
        // button closes. The device list is not refreshed in that case.
        if (res.result == ResponseCode.MaxViewerExceeded.ordinal()) {
            SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
            dialog.setTitleTextResId(R.string.notice_title);
            dialog.setContentTextResId(R.string.alert_max_viewer_exceeded);
            dialog.setCancelable(false);
            dialog.setShowCancel(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setConfirmClickListener(d -> d.dismiss());
            dialog.show();
            return;
        }
        deviceListViewModel.notifyChangeAll();
    }

    @Override
    public void handle(ResponseDeviceList res) {
        if (!App.getApp().isAdAvailable()) {
            loadNativeAds();
        }

        // The list is replaced, not merged, so devices missing from the response disappear.
        deviceListViewModel.clear();
        deviceListViewModel.addAll(res.devices);

        // Process pending off request if it arrived before device list refreshed. Without the
        // service it stays pending for onServiceConnected.
        if (pendingTurnOffDeviceId != null && signalService != null) {
            android.util.Log.d("CCNoti", "Device list loaded, processing pending turn off for: " + pendingTurnOffDeviceId);
            dispatchTurnOffCommand(pendingTurnOffDeviceId);
            pendingTurnOffDeviceId = null;
        }
    }

    @Override
    public void handle(ResponseLoginDevice res) {
        deviceListViewModel.addDevice(res.device);
    }

    @Override
    public void handle(ResponseLogoutDevice res) {
        deviceListViewModel.removeDevice(res.deviceId, res.role);
    }

    @Override
    public void handle(ResponseCameraOpen res) {
        // update the camera open state of the device
        Device device = deviceListViewModel.findDevice(res.deviceId);
        // Only an actual change in the open state triggers notifyChange, so a repeated state does
        // not refresh observers.
        if (device != null && device.camOpened != res.camOpened) {
            device.camOpened = res.camOpened;
            deviceListViewModel.notifyChange(device);
        }
    }

    @Override
    public void handle(ResponseDelCamera res) {
        // Passes -1 as the role, whereas the logout handler passes the role from its response.
        deviceListViewModel.removeDevice(res.deviceId, -1);
    }

    @Override
    public void handle(ResponseFunc res) {
        deviceListViewModel.notifyChange(res.deviceId);
    }

    @Override
    public void handle(String action, String deviceId) {
        // Both error actions only clear the loading state. Any action not listed is ignored.
        if (action.equals(FCMProtocol.ACTION_NOTIFY_DEVICE)) {
            deviceListViewModel.notifyChange(deviceId);
        }
        else if (action.equals(FCMProtocol.ACTION_NET_ERROR)) {
            setLoading(false);
        }
        else if (action.equals(FCMProtocol.ACTION_ERROR)) {
            setLoading(false);
        }
        else if (action.equals(FCMProtocol.ACTION_SHOW_REVIEW)) {
            showReviewPopup();
        }
    }

    /**
     * Either button stores -1 under the review key. OK also opens the app's store page through a
     * market intent.
     */
    void showReviewPopup() {
        ReviewDialog dialog = new ReviewDialog(this);
        dialog.setOnCancelListener((View.OnClickListener) v -> HelperUtil.set("review", -1));
        dialog.setOnOkListener(v -> {
            HelperUtil.set("review", -1);

            // open google play store
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.galdarix.scamera"));
            startActivity(intent);
        });
        dialog.show();
    }

    void initialize() {
        // Enables pending one-time purchases, registers this activity for purchase updates and
        // starts connecting. The setup callbacks and onPurchasesUpdated do nothing, so no purchase
        // is acted on.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(pendingPurchasesParams)
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    private BillingClient billingClient;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Turns notifications off for one device. It marks the local entry, sends Notify=false through
     * the service, and sends a local REFRESH_DEVICE_SETTING broadcast so settings screens reload.
     * If the service is unbound or the device is not listed, it only logs and does not park the id
     * again.
     */
    private void dispatchTurnOffCommand(String deviceId) {
        android.util.Log.d("CCNoti", "dispatchTurnOffCommand: " + deviceId);
        if (signalService == null) {
            android.util.Log.d("CCNoti", "signalService is null, cannot dispatch");
            return;
        }
        Device device = deviceListViewModel.findDevice(deviceId);
        if (device != null) {
            android.util.Log.d("CCNoti", "Device found: " + device.name + ", sending Notify=false");
            device.notify = false;
            signalService.sendReqFuncValue(device.firebaseId, device.deviceId, device.sessionId, FuncType.Notify, "false");

            // Gửi Broadcast (Local Broadcast) để cập nhật giao diện cài đặt
            android.content.Intent intent = new android.content.Intent(com.galdarix.scamera.protocol.FCMProtocol.ACTION_FCM_DATA);
            intent.putExtra(com.galdarix.scamera.protocol.FCMProtocol.ACTION, "REFRESH_DEVICE_SETTING");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } else {
            android.util.Log.d("CCNoti", "Device not found in list for ID: " + deviceId);
        }
    }
}
