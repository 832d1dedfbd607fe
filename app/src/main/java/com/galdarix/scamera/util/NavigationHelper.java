/*
 * Switches between the app's screens. Fragment screens replace whatever is in
 * R.id.fragment_holder, and activities are started with Intents that carry their extras. showTop
 * handles top-level screens and first empties the back stack. push keeps the current screen on the
 * back stack, so Back returns to it. Both commit with state loss allowed, so a call made after the
 * state is saved still changes the screen, but the change can be lost if the activity is
 * recreated. openCameraFragment also starts CameraService before showing the camera screen.
 */
package com.galdarix.scamera.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.EventGridActivity;
import com.galdarix.scamera.EventPlayerActivity;
import com.galdarix.scamera.EventsActivity;
import com.galdarix.scamera.LoginActivity;
import com.galdarix.scamera.MainActivity;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.EventModel;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.service.ServiceHelper;
import com.galdarix.scamera.service.ServiceState;
import com.galdarix.scamera.settings.CameraSettingsFragment;
import com.galdarix.scamera.settings.DeviceSettingFragment;
import com.galdarix.scamera.settings.MainSettingsFragment;
import com.galdarix.scamera.ui.fragment.CameraFragment;
import com.galdarix.scamera.ui.fragment.NameEditFragment;
import com.galdarix.scamera.ui.fragment.ShareCameraFragment;
import com.galdarix.scamera.ui.fragment.StorageFragment;
import com.galdarix.scamera.ui.fragment.ViewerFragment;

/**
 * Screen changes. Fragments go into R.id.fragment_holder of MainActivity: top-level screens
 * (home, camera, settings menu, storage) clear the back stack, the others are pushed onto it.
 */
public class NavigationHelper {

    /** Home (the device list); the extras become its arguments. */
    public static void gotoMainFragment(FragmentManager fm, Bundle extras) {
        showTop(fm, new ViewerFragment(), extras);
    }

    /** Home with a device bundle: ViewerFragment opens the live view of that device. */
    public static void openViewerFragment(FragmentManager fm, Bundle deviceBundle) {
        showTop(fm, new ViewerFragment(), deviceBundle);
    }

    /** The camera screen; CameraService is started too, so it outlives unbinding. */
    public static void openCameraFragment(FragmentManager fm) {
        // The OpenCamera state goes to the service through ServiceHelper before the camera
        // fragment replaces the current screen as a top-level one.
        ServiceHelper.start(App.getApp(), CameraService.class, ServiceState.OpenCamera);
        showTop(fm, new CameraFragment(), null);
    }

    public static void openMainSettingFragment(FragmentManager fm) {
        showTop(fm, new MainSettingsFragment(), null);
    }

    public static void openStorageFragment(FragmentManager fm) {
        showTop(fm, new StorageFragment(), null);
    }

    public static void openCameraSettingFragment(FragmentManager fm, Bundle args) {
        // Pushed, so Back returns to the screen that opened it. A null args bundle leaves the
        // fragment without arguments.
        push(fm, new CameraSettingsFragment(), args);
    }

    public static void openNameEditFragment(FragmentManager fm, Bundle deviceBundle) {
        push(fm, new NameEditFragment(), deviceBundle);
    }

    public static void openShareCameraFragment(FragmentManager fm, Bundle deviceBundle) {
        push(fm, new ShareCameraFragment(), deviceBundle);
    }

    /** args = DeviceSettingParam.toBundle(...). */
    public static void openDeviceSettingFragment(FragmentManager fm, Bundle args) {
        push(fm, new DeviceSettingFragment(), args);
    }

    public static void openEventsActivity(Context context, Bundle deviceBundle) {
        Intent intent = new Intent(context, EventsActivity.class);
        // A null bundle starts the screen with no device extras.
        if (deviceBundle != null)
            intent.putExtras(deviceBundle);
        context.startActivity(intent);
    }

    public static void openEventGridActivity(Context context, EventModel group, String token) {
        // The extras go under the keys "event" and "token"; a null token is put as is.
        context.startActivity(new Intent(context, EventGridActivity.class)
                .putExtra("event", group).putExtra("token", token));
    }

    public static void openEventPlayerActivity(Context context, String fileId, String fileName, boolean isLocal, long createdTime) {
        context.startActivity(new Intent(context, EventPlayerActivity.class)
                .putExtra("file_id", fileId).putExtra("file_name", fileName)
                .putExtra("is_local", isLocal).putExtra("created_time", createdTime));
    }

    public static void openMainActivity(Context context, Bundle extras) {
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // activity.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null)
            intent.putExtras(extras);
        context.startActivity(intent);
    }

    public static void openLoginActivity(Context context) {
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so Back from login
        // cannot reach a signed-in screen.
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** From CameraService: brings MainActivity (showing the camera screen) to the front. */
    public static void openCameraActivity(Context context) {
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        // SINGLE_TOP hands the intent to that instance's onNewIntent when it is already on top.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private static void showTop(FragmentManager fm, Fragment fragment, Bundle args) {
        // Popping after the state is saved would throw, so the pop is skipped then. The replace
        // below still commits, and the old back stack entries remain.
        if (!fm.isStateSaved())
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragment.setArguments(args);
        fm.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss();
    }

    private static void push(FragmentManager fm, Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // The replace goes onto the back stack, so Back undoes it and restores the previous
        // fragment.
        fm.beginTransaction().replace(R.id.fragment_holder, fragment).addToBackStack(null).commitAllowingStateLoss();
    }
}
