/*
 * Base class for the settings screens, giving each subclass a shared device-list ViewModel, a
 * PermissionHelper wired to two activity-result launchers, back-press routing, action-bar title
 * handling and the activity's progress bar. Lifecycle order matters. onAttach stores the host
 * activity and finds the progress view. onCreate then uses that activity to build the helper and
 * ViewModel, starts observing, and registers a local broadcast receiver that forwards FCM data to
 * receiveData. onDestroy removes both the receiver and the observer. Subclasses override
 * onBackPressed, onChangedDeviceList and receiveData, which do nothing here.
 */
package com.galdarix.scamera.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.MainActivity;
import com.galdarix.scamera.R;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.util.PermissionHelper;
import com.galdarix.scamera.viewmodel.DeviceListViewModel;
import com.galdarix.scamera.viewmodel.NotifyDevice;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.gson.Gson;

import java.util.ArrayList;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    protected AppCompatActivity activity;
    protected PermissionHelper permissionHelper;
    protected DeviceListViewModel deviceListViewModel;
    private LinearProgressIndicator progress;
    private BroadcastReceiver receiver;
    /**
     * Shared by every subclass instance for parsing the JSON result strings handed to receiveData.
     */
    protected static Gson gson = new Gson();

    protected String title;
    SharedPreferences defaultPreferences;

    // Kept as a single instance so the same observer can be removed again
    private final Observer<ArrayList<NotifyDevice>> deviceListObserver = this::onChangedDeviceList;

    public BasePreferenceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Only broadcasts whose extras carry a non-empty action string reach receiveData; the
        // result string is passed as is and is null when the extra is absent.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                String action = bundle.getString(FCMProtocol.ACTION);
                if(!TextUtils.isEmpty(action)) {
                    String result = bundle.getString(FCMProtocol.RESULT);
                    receiveData(action, result);
                }
            }
        };

        // Registered on the application-wide LocalBroadcastManager, so the same instance has to be
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(App.getApp().getApplicationContext()).registerReceiver(receiver, new IntentFilter(FCMProtocol.ACTION_FCM_DATA));

        // Runs before super.onCreate because PreferenceFragmentCompat.onCreate calls
        // onCreatePreferences, and subclasses read deviceListViewModel there; activity is already
        // set because onAttach precedes onCreate.
        permissionHelper = new PermissionHelper(activity, requestPermissionLauncher, requestIntentLauncher);
        deviceListViewModel = new ViewModelProvider(activity, new SavedStateViewModelFactory(App.getApp(), activity)).get(DeviceListViewModel.class);
        // The activity is the lifecycle owner here, so the observation would outlive this fragment
        // unless onDestroy removes it explicitly.
        deviceListViewModel.getNotifyDevice().observe(activity, deviceListObserver);

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the main settings screen shows the bottom navigation; every deeper screen hides it.
        boolean isBottomShow = this instanceof MainSettingsFragment;
        MainActivity mainActivity = getMainActivity();
        if(mainActivity != null) {
            mainActivity.setVisibleBottomNavigation(isBottomShow);
        }
        setTitleInternal();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleInternal();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (AppCompatActivity) context;
        // The callback is enabled from the start and tied to this fragment's lifecycle. While the
        // fragment is started, back presses go to onBackPressed instead of the activity's default
        // handling.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        progress = activity.findViewById(R.id.progress);
        // The progress bar belongs to the activity, so it is hidden on attach and each screen
        // starts without it.
        hideProgress();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so setTitleInternal and getMainActivity see null rather than a detached
        // activity.
        activity = null;
    }

    @Override
    public void onDestroy() {
        if(receiver != null) {
            LocalBroadcastManager.getInstance(App.getApp().getApplicationContext()).unregisterReceiver(receiver);
        }
        receiver = null;
        deviceListViewModel.getNotifyDevice().removeObserver(deviceListObserver);
        super.onDestroy();
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackPressed();
        }
    };

    protected void onBackPressed() {
    }

    /**
     * Created in a field initializer because registerForActivityResult must be called before the
     * fragment is created. A grant reports 0 to the helper and a denial reports -1.
     */
    ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if(permissionHelper != null) {
                        permissionHelper.onResult(0);
                    }
                } else {
                    if(permissionHelper != null) {
                        permissionHelper.onResult(-1);
                    }
                }
            });

    /**
     * Every outcome, including a cancelled screen, is reported as 0; the helper never sees the
     * result code.
     */
    ActivityResultLauncher<Intent> requestIntentLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if(permissionHelper != null) {
                            permissionHelper.onResult(0);
                        }
                    });

    /**
     * Showing first sets VISIBLE, undoing the GONE left by hideProgress; hiding goes through
     * hide() only.
     */
    protected void setLoading(boolean isLoading) {
        if(progress == null)
            return;

        if(isLoading) {
            progress.setVisibility(View.VISIBLE);
            progress.show();
        } else {
            progress.hide();
        }
    }

    protected void hideProgress() {
        if(progress == null)
            return;
        progress.setVisibility(View.GONE);
    }

    protected void onChangedDeviceList(ArrayList<NotifyDevice> devices) {

    }

    protected void receiveData(String action, String result) {

    }

    public void setTitle(String title) {
        this.title = title;
        setTitleInternal();
    }

    /**
     * Does nothing until a non-empty title is set and both the activity and its support action bar
     * exist, so a title set early is kept and applied in onViewCreated or onResume.
     */
    void setTitleInternal() {
        if(activity != null && activity.getSupportActionBar()!=null && !TextUtils.isEmpty(title)) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Casts the stored activity and returns null after onDetach.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity)activity;
    }
}
