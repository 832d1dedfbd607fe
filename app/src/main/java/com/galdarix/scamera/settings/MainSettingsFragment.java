/*
 * Builds the main settings screen from a preference resource and handles taps on its entries by
 * key. It shows the signed-in user's name, email and the app version, and refreshes them when the
 * view model's user data changes. Taps sign out, switch the role to camera, open Google Drive,
 * share the app, or open legal pages in a browser. Back returns home through the host activity.
 */
package com.galdarix.scamera.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.preference.Preference;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.R;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.model.User;
import com.galdarix.scamera.util.NavigationHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

public class MainSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideProgress();
        this.setTitle(this.getString(R.string.menu_setting));
        // Observing keeps the summaries current after later user changes; the direct call below
        // fills them from the present value at once.
        deviceListViewModel.getUserLiveData().observe(this, this::updateUserSummaries);
        updateUserSummaries(deviceListViewModel.getUser());
    }

    private Preference userName;
    private Preference userEmail;

    /**
     * A null user changes nothing, so the version summary also stays unset until a user arrives.
     * Each lookup is null-checked because findPreference returns null for a key missing from the
     * XML.
     */
    private void updateUserSummaries(User user) {
        if (user != null) {

            userName = findPreference("user_name");
            if (userName != null)
                userName.setSummary(user.name);

            userEmail = findPreference("user_email");
            if (userEmail != null)
                userEmail.setSummary(user.email);

            Preference version = findPreference("app_version");
            if (version != null)
                version.setSummary(getString(R.string.version, "1.1.7"));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Each handled key returns true to mark the click consumed; other keys go to the base
        // class.
        if (preference.getKey().equals("firebase_logout")) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(requireContext(), gso);
            // Firebase sign-out, opening login and finishing the activity run only after the
            // Google sign-out task completes, successful or not.
            googleSignInClient.signOut().addOnCompleteListener(task -> {
                FirebaseAuth.getInstance().signOut();
                NavigationHelper.openLoginActivity(getContext());
                activity.finish();
            });
            return true;
        } else if (preference.getKey().equals("camera_switch")) {
            // The role is sent as the enum ordinal, so reordering RoleMode constants changes the
            // value passed.
            getMainActivity().setRoleSelection(RoleMode.Camera.ordinal());
            return true;
        }else if (preference.getKey().equals("cloud_storage")) {
            SweetDialog cusDlg = new SweetDialog(requireContext(), SweetDialog.NOMORESHOW_TYPE);
            cusDlg.setTitle(R.string.google_drive_title);
            cusDlg.setContentText(R.string.google_drive_desc);
            // Names the shared preference the dialog consults to decide whether it still appears.
            cusDlg.Set_SharePref_Key("showdrivepicker2");
            cusDlg.setCancelable(true);
            cusDlg.setCanceledOnTouchOutside(true);
            cusDlg.setConfirmClickListener(sweetAlertDialog -> {
                showGoogleDrivePicker();
                cusDlg.dismiss();
            });
            // When this returns false the picker opens at once; otherwise it opens only through
            // the confirm button, which also dismisses the dialog.
            if (!cusDlg.NoMoreShow_Dialog(getActivity())) {
                showGoogleDrivePicker();
            }
            return true;
        } else if (preference.getKey().equals("share_app")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The newline puts the store link on its own line after the formatted description.
            shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_desc), "\n https://play.google.com/store/apps/details?id=com.galdarix.scamera"));
            startActivity(Intent.createChooser(shareIntent, "CCCamera Share"));
            return true;
        } else if (preference.getKey().equals("terms_conditions")) {
            openUrlSafely("https://app-vendor.example/terms");
            return true;
        }else if (preference.getKey().equals("privacy_pollicy")) {
            openUrlSafely("https://app-vendor.example/privacy");
            return true;
        }

        return super.onPreferenceTreeClick(preference);
    }

    /**
     * A missing browser gives a short toast; any other failure is only printed, so the tap does
     * not crash the screen.
     */
    private void openUrlSafely(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No browser found to open link", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    void showGoogleDrivePicker() {
        try {
            // getLaunchIntentForPackage returns null when the package has no launch activity, so
            // setFlags then throws the NullPointerException caught below.
            Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(launchIntent);
        } catch (NullPointerException e) {
            // Drive app not installed: open its store page instead
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
            } catch (ActivityNotFoundException notFound) {
                // Used when no app handles the market scheme; a failure here is not caught.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.docs")));
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.main_settings);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected Device device;


    @Override
    protected void onBackPressed() {
        // Goes to the home screen instead of the base back handling.
        getMainActivity().gotoHome();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pops the back stack for every options item, whatever its id, before the base handling
        // runs.
        getParentFragmentManager().popBackStack();
        return super.onOptionsItemSelected(item);
    }

}
