/*
 * Base fragment for screens hosted by MainActivity. onAttach stores the host, sends back presses
 * to an overridable onBackPressed, takes the shared progress bar, and starts observing the device
 * list from an activity-scoped view model. onViewCreated shows the bottom navigation for viewer
 * and storage screens only, then calls initViews and then initListeners. The stored title is
 * applied to the action bar on resume and whenever it is set. onDetach undoes the observer and
 * back callback.
 */
package com.galdarix.scamera;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.viewmodel.DeviceListViewModel;
import com.galdarix.scamera.viewmodel.NotifyDevice;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;

public class BaseFragment extends BaseHandlerFragment {
    protected final String TAG = getClass().getSimpleName();
    protected MainActivity activity;

    protected DeviceListViewModel deviceListViewModel;
    protected LinearProgressIndicator progress;
    protected String title;

    // Kept as one instance so that onDetach can remove the same observer it added
    private final Observer<ArrayList<NotifyDevice>> deviceListObserver = this::onChangedDeviceList;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any activity other than MainActivity.
        activity = (MainActivity) context;
        // The callback is created enabled, so while this fragment is started every back press goes
        // to onBackPressed. The default onBackPressed does nothing, which blocks back navigation
        // unless a subclass overrides it.
        requireActivity().getOnBackPressedDispatcher().addCallback(this , onBackPressedCallback);
        progress = activity.findViewById(R.id.progress);

        // Scoped to the activity, so all of its fragments share one DeviceListViewModel. The
        // observer is tied to the activity's lifecycle, not the fragment's, which is why onDetach
        // must remove it.
        deviceListViewModel = new ViewModelProvider(activity, new SavedStateViewModelFactory(App.getApp(), activity)).get(DeviceListViewModel.class);
        deviceListViewModel.getNotifyDevice().observe(activity, deviceListObserver);

        hideProgress();
    }

    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackPressed();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        deviceListViewModel.getNotifyDevice().removeObserver(deviceListObserver);
        onBackPressedCallback.remove();

        // After detach, setTitleInternal sees a null activity and does nothing.
        activity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (Const.DEBUG) {  Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]"); }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        if (Const.DEBUG) {  Log.d(TAG, "onViewCreated() called with: rootView = [" + rootView + "], savedInstanceState = [" + savedInstanceState + "]"); }

        // The same activity-wide navigation bar is shown for ViewerFragment and StorageFragment
        // and hidden for every other subclass.
        activity.setVisibleBottomNavigation((this instanceof ViewerFragment || this instanceof StorageFragment));

        initViews(rootView, savedInstanceState);
        initListeners();
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleInternal();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void setLoading(boolean isLoading) {
        if (progress != null) {
            if (isLoading) {
                progress.setVisibility(View.VISIBLE);
                progress.show();
            } else {
                progress.hide();
            }
        }
    }
    protected void onBackPressed() {}

    protected void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
    }

    protected void initListeners() {}

    protected void onChangedDeviceList(ArrayList<NotifyDevice> response) {}

    public void setTitle(String title) {
        this.title = title;
        setTitleInternal();
    }

    /**
     * Skipped when there is no activity, no action bar or an empty title. A title set before
     * attach is therefore stored and applied later by onResume.
     */
    void setTitleInternal() {
        if (activity != null && activity.getSupportActionBar() != null && !TextUtils.isEmpty(title)) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
            activity.getSupportActionBar().setTitle(title);
        }
    }
}
