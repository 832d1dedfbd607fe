/*
 * Lists the users a camera is shared with and lets the user remove one or invite a new one by
 * email. initViews builds the adapter from the device passed in the arguments, so it has to run
 * before initListeners, which attaches the click handler to that adapter. Each action sends a
 * request through ServerHelper and turns loading on. The matching handle method then updates both
 * the adapter and the view model's copy of the device, keeping the two lists in step. An invite
 * that matches several accounts opens a picker whose choice is sent as a separate pick request.
 */
package com.galdarix.scamera.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.BaseFragment;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.TrustUser;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.RequestDelShareUser;
import com.galdarix.scamera.protocol.RequestShareCamera;
import com.galdarix.scamera.protocol.RequestShareCameraPick;
import com.galdarix.scamera.protocol.ResponseDelShareUser;
import com.galdarix.scamera.protocol.ResponseShareCamera;
import com.galdarix.scamera.ui.fragment.share.ShareItem;
import com.galdarix.scamera.ui.fragment.share.ShareUserListAdapter;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ShareCameraFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the fragment arguments in initViews. Its id goes into every request, and its
     * deviceId is used to find the view model's copy of the device when a reply arrives.
     */
    Device selectedDevice;
    //<------ Views
    private ShareUserListAdapter infoListAdapter;
    ConstraintLayout topLayout;
    private RecyclerView itemsList;
    //------>
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progress.setVisibility(View.GONE);
        return inflater.inflate(R.layout.fragment_share_camera, container, false);
    }

    @Override
    protected void initViews(View v, Bundle b){
        super.initViews(v, b);
        selectedDevice = Device.fromBundle(getArguments());
        setTitle(getString(R.string.share_camera_title));
        // Looked up in the activity rather than this fragment's view, and used only as the anchor
        // for the Snackbar shown when no account matches an invite.
        topLayout = activity.findViewById(R.id.top_layout);

        infoListAdapter = new ShareUserListAdapter(getContext());
        itemsList = v.findViewById(R.id.recycler_view);
        itemsList.setLayoutManager(new LinearLayoutManager(getContext()));
        itemsList.setAdapter(infoListAdapter);

        // Each existing trusted user becomes one row, so the list starts as a copy of the device's
        // trustEmails.
        for(TrustUser trustUser : selectedDevice.trustEmails){
            ShareItem shareItem = new ShareItem();
            shareItem.trustUser = trustUser;
            infoListAdapter.addUserItem(shareItem);
        }
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both return false before the platform email
     * pattern is tried. That pattern needs at least one dot in the domain, so a domain with no dot
     * is rejected.
     */
    public static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    protected void initListeners() {
        infoListAdapter.setOnItemSelectedListener(new OnClickGesture<ShareItem>() {
            @Override
            public void onClickItem(ShareItem info) {
                // Type 0 marks an existing trusted-user row, which asks to confirm removal. Every
                // other type opens the invite dialog.
                if(info.type == 0){
                    SweetDialog dialog = new SweetDialog(requireContext(), SweetDialog.NORMAL_TYPE);
                    dialog.setTitle(R.string.del_trust_user_title);
                    dialog.setContentText(String.format(getString(R.string.del_trust_user_desc), info.trustUser.email));
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    // Only the request is sent here. The row is removed later, when the
                    // ResponseDelShareUser reply reaches handle.
                    dialog.setConfirmClickListener(sd -> {
                        requestDelShareUser(info.trustUser);
                        dialog.dismissWithAnimation();
                    });
                    dialog.show();
                } else {
                    final EditText edittext = new EditText(getContext());
                    edittext.setHint("example@email.com");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.trust_circle_invite))
                            .setMessage(getString(R.string.share_camera_message))
                            .setView(edittext)
                            .setPositiveButton(getString(R.string.confirm), (dialog, which) -> {
                                // requestShareCamera drops an invalid address without any message,
                                // so the dialog simply closes.
                                requestShareCamera(edittext.getText().toString());
                            })
                            .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        switch (item.getItemId()){
            case R.id.action_name_save:
                break;
            default:
                // Any item other than save, including the up button, pops the back stack. super is
                // still called afterwards in both cases.
                getParentFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onBackPressed() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Loading is switched on only when a request is actually sent. The handle methods switch it
     * off again.
     */
    void requestShareCamera(String email) {
        if(isValidEmail(email)){
            setLoading(true);
            RequestShareCamera requestShareCamera = new RequestShareCamera();
            requestShareCamera.email = email;
            requestShareCamera.deviceDbId = selectedDevice.id;
            ServerHelper.getInstance().call("device/share", requestShareCamera);
        }
    }

    void requestDelShareUser(TrustUser trustUser) {
        setLoading(true);
        RequestDelShareUser delShareUser = new RequestDelShareUser();
        delShareUser.trustUser = trustUser;
        delShareUser.deviceDbId = selectedDevice.id;
        ServerHelper.getInstance().call("device/sharedel", delShareUser);
    }

    /**
     * Used after the server returns several candidate accounts for one address, to send the one
     * the user chose.
     */
    void requestShareCameraPick(TrustUser trustUser) {
        setLoading(true);
        RequestShareCameraPick requestShareCameraPick = new RequestShareCameraPick();
        requestShareCameraPick.trustUser = trustUser;
        requestShareCameraPick.deviceDbId = selectedDevice.id;
        ServerHelper.getInstance().call("device/pick", requestShareCameraPick);
    }

    @Override
    public void handle(ResponseShareCamera msg){
        // Guards against a reply that arrives before initViews has built the adapter.
        if(infoListAdapter == null) return;

        // The number of matched accounts picks the branch. Zero shows a notice, exactly one is
        // added at once, and two or more open a choice dialog.
        if(msg.emails.size() == 0){
            Snackbar.make(topLayout, getString(R.string.not_found_email), Snackbar.LENGTH_LONG).show();
        } else if(msg.emails.size() == 1){
            // If the view model no longer has this device, nothing is added to either list, but
            // loading is still cleared below.
            Device device = deviceListViewModel.findDevice(selectedDevice.deviceId);
            if(device != null){
                ShareItem shareItem = new ShareItem();
                shareItem.trustUser = msg.emails.get(0);
                infoListAdapter.addUserItem(shareItem);
                device.trustEmails.add(msg.emails.get(0));
            }
        } else {
            showEmailSelectDialog(msg.emails);
        }
        // Runs in all three branches. In the several-match branch the pick request turns loading
        // back on.
        setLoading(false);
    }

    @Override
    public void handle(ResponseDelShareUser msg){
        Device device = deviceListViewModel.findDevice(selectedDevice.deviceId);
        if(device != null){
            // A user is removed only when both email and providerId match, so the same email under
            // another provider stays in the list.
            device.trustEmails.removeIf(trustUser -> trustUser.email.equals(msg.trustUser.email) && trustUser.providerId.equals(msg.trustUser.providerId));
            infoListAdapter.delUserItem(msg.trustUser);
        }
        setLoading(false);
    }

    @Override
    public void onClick(View view) {

    }

    public void showEmailSelectDialog(ArrayList<TrustUser> emails){
        // Each label is the email followed by its providerId in parentheses, so two entries with
        // the same email can be told apart.
        final String items[] = new String[emails.size()];

        for (int i = 0; i < emails.size(); i++) {
            items[i] = emails.get(i).email + " (" + emails.get(i).providerId + ")";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.email_select_title));

        // -1 leaves no item preselected. Tapping an item sends the pick at once and closes the
        // dialog, without a confirm step.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestShareCameraPick(emails.get(which));
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
