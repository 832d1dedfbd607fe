package com.galdarix.scamera.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.BaseFragment;
import com.galdarix.scamera.R;
import com.galdarix.scamera.ViewerActivity;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.DeviceSettingParam;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.ui.fragment.item.AdItem;
import com.galdarix.scamera.ui.fragment.item.BaseItem;
import com.galdarix.scamera.ui.fragment.item.DeviceItem;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.galdarix.scamera.viewmodel.NotifyDevice;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen of the viewer role: the user's other devices in the camera role and the cameras shared
 * with the user.
 * A tap on an online device opens its live view.
 */
public class ViewerFragment extends BaseFragment {
    // One native-ad row after every this many device rows
    private static final int DEVICES_PER_AD = 3;
    private ViewerListAdapter adapter;
    private View emptyView;
    private List<NativeAd> nativeAds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewer, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        setTitle(getString(R.string.app_name));
        emptyView = rootView.findViewById(R.id.viewer_empty);
        RecyclerView list = rootView.findViewById(R.id.viewer_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ViewerListAdapter(new ViewerItemBuilder(this::onDeviceClick,
                device -> NavigationHelper.openEventsActivity(requireContext(), Device.toBundle(device)),
                this::openDeviceSetting));
        list.setAdapter(adapter);

        // The "live" deep link hands a device in the arguments: open it once, then forget it.
        Device target = Device.fromBundle(getArguments());
        if (target != null) {
            getArguments().remove("device");
            Device live = deviceListViewModel.findDevice(target.deviceId);
            openViewer(live != null ? live : target);
        }
    }

    @Override
    protected void initListeners() {
        // Called at once with the ads loaded so far, then again for every new one.
        activity.setNativeAdListener(ads -> {
            nativeAds = ads;
            refreshList();
        });
    }

    // Fills the list, and refills it back from a live view, which stored the camera's last frame.
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onDestroyView() {
        if (activity != null) activity.setNativeAdListener(null);
        adapter = null;
        super.onDestroyView();
    }

    @Override
    protected void onChangedDeviceList(ArrayList<NotifyDevice> response) {
        refreshList();
    }

    private void refreshList() {
        if (adapter == null) return;
        String myDeviceId = DeviceUtil.getDeviceId();
        List<BaseItem> items = new ArrayList<>();
        int devices = 0, ads = 0;
        for (Device device : deviceListViewModel.getDevices()) {
            if (myDeviceId.equals(device.deviceId) || device.role != RoleMode.Camera.ordinal()) continue;
            items.add(new DeviceItem(device));
            if (++devices % DEVICES_PER_AD == 0 && ads < nativeAds.size()) {
                items.add(new AdItem(nativeAds.get(ads++)));
            }
        }
        // A shorter list still gets one ad, at its end.
        if (ads == 0 && !nativeAds.isEmpty()) items.add(new AdItem(nativeAds.get(0)));
        emptyView.setVisibility(devices == 0 ? View.VISIBLE : View.GONE);
        adapter.setItems(items);
    }

    private void onDeviceClick(Device device) {
        if (device.sessionId != 0) {
            openViewer(device);
        } else {
            Toast.makeText(requireContext(), R.string.device_offline_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void openViewer(Device device) {
        startActivity(new Intent(requireContext(), ViewerActivity.class).putExtras(Device.toBundle(device)));
    }

    private void openDeviceSetting(Device device) {
        DeviceSettingParam param = new DeviceSettingParam();
        param.deviceId = device.deviceId;
        param.isOnline = device.sessionId != 0;
        NavigationHelper.openDeviceSettingFragment(getParentFragmentManager(), DeviceSettingParam.toBundle(param));
    }

    /**
     * When this fragment's back callback was added after MainActivity's it runs instead, so it asks
     * MainActivity's exit question itself.
     */
    @Override
    protected void onBackPressed() {
        SweetDialog dialog = new SweetDialog(requireContext(), SweetDialog.NORMAL_TYPE);
        dialog.setTitleTextResId(R.string.exit_dialog_title);
        dialog.setContentTextResId(R.string.exit_dialog_desc);
        dialog.setConfirmText(getString(R.string.yes));
        dialog.setCancelText(getString(R.string.no));
        dialog.setConfirmClickListener(d -> requireActivity().finish());
        dialog.showCancelButton(true);
        dialog.show();
    }
}
