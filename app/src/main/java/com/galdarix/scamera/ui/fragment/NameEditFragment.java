/*
 * Lets the user type a new camera name and sends it to the server. initViews reads the device from
 * the arguments and fills the field only on first creation. The save menu action checks the
 * trimmed text, hides the keyboard, sends a RequestUpdateCameraName on "device/name", turns on
 * loading and pops back at once without waiting for a reply.
 */
package com.galdarix.scamera.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.galdarix.scamera.BaseFragment;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.RequestUpdateCameraName;

/**
 * Renames a camera. The server's ResponseUpdateCameraName reaches DeviceSettingFragment, which
 * shows the new name and clears the loading state set here.
 */
public class NameEditFragment extends BaseFragment {
    private Device device;
    private EditText editName;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_edit, container, false);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        // May yield null when the arguments carry no device; save then refuses to send anything.
        device = Device.fromBundle(getArguments());
        setTitle(getString(R.string.name_edit_title));
        editName = rootView.findViewById(R.id.edit_name);
        // On re-creation the EditText restores its own typed text, so pre-filling is skipped to
        // avoid overwriting the user's edit.
        if (savedInstanceState == null && device != null) {
            editName.setText(device.name);
            // Puts the cursor after the last character so typing continues the current name.
            editName.setSelection(editName.length());
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_name_edit, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_name_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        String name = editName.getText().toString().trim();
        // A name of only spaces trims to empty and is rejected like an empty one; a missing device
        // shows the same error, and no request is sent.
        if (name.isEmpty() || device == null) {
            editName.setError(getString(R.string.name_edit_empty));
            return;
        }
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Done before popping back, while the field still has a window token.
        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
        RequestUpdateCameraName request = new RequestUpdateCameraName();
        request.deviceId = device.deviceId;
        request.name = name;
        // Loading is turned on before the call and this screen is left immediately, so the loading
        // state must be cleared by whatever handles the server's response.
        setLoading(true);
        ServerHelper.getInstance().call("device/name", request);
        getParentFragmentManager().popBackStack();
    }

    @Override
    protected void onBackPressed() {
        getParentFragmentManager().popBackStack();
    }
}
