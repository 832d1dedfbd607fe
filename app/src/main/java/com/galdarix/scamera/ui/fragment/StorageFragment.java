/*
 * Runs the storage settings screen. It chooses internal or SD card storage, connects or
 * disconnects a Google Drive account, shows the remaining Drive space and opens the Drive app.
 * Storage choices are kept through HelperUtil flags, and mDriveClient being non-null is what marks
 * Drive as connected. onResume reconnects whenever the last signed-in account holds the drive.file
 * scope, and otherwise turns the Drive flag off. A new sign-in goes through requestIntentLauncher,
 * whose callback reaches onResult and then connectDrive. connectDrive builds the client and queues
 * a quota query on a single background thread, which posts the free space back to the UI thread.
 * Users who are not premium also see an adaptive banner ad whose lifecycle follows the fragment's.
 */
package com.galdarix.scamera.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.BaseFragment;
import com.galdarix.scamera.R;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.ResultCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageFragment extends BaseFragment implements View.OnClickListener, ResultCallback {

    private AppCompatButton btnInternalStorage, btnSdcardStorage, btnGoogleDrive, btnCloudFilePicker;
    /**
     * Set by connectDrive and cleared on sign-out. connectToDrive uses it to choose between
     * offering sign-out and starting sign-in, and checkStorage reads it on the executor thread.
     */
    private Drive mDriveClient;
    private TextView tvCloudState;
    private View cloudFilePicker;
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * The activity result itself is ignored. onResult looks up the last signed-in account again,
     * so a cancelled sign-in leaves no account and does nothing.
     */
    ActivityResultLauncher<Intent> requestIntentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->{
                onResult(0);
            });

    /**
     * With one thread, quota queries run one at a time in the order they were queued. onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_storage, container, false);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        // This check runs on every resume. If the account lacks the Drive file scope, the Drive
        // flag is cleared so the button and picker section match the real sign-in state.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireContext());
        if(account != null && account.getGrantedScopes().contains(new Scope("https://www.googleapis.com/auth/drive.file"))) {
            connectDrive(account);
        } else {
            HelperUtil.setUseGoogleDrive(false);
            refreshGoogleDriveButton();
        }
        // This sets the text right away. When connectDrive has queued a quota check, that check
        // later replaces the text with the free space once the query returns.
        refreshGoogleDriveText();
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews(View v, Bundle b){
        super.initViews(v, b);
        setTitle(getString(R.string.menu_storage));

        btnInternalStorage = v.findViewById(R.id.use_internal_storage);
        btnSdcardStorage = v.findViewById(R.id.use_sdcard_storage);
        btnGoogleDrive = v.findViewById(R.id.use_googledrive);
        tvCloudState = v.findViewById(R.id.cloud_state);
        cloudFilePicker = v.findViewById(R.id.file_picker_root);
        btnCloudFilePicker = v.findViewById(R.id.show_drive_picker);
        adContainerView = v.findViewById(R.id.ad_view_container);

        // Posting defers loadBanner until the container has been laid out, so getAdSize can read a
        // real width.
        if(!HelperUtil.isPremium()) {
            adContainerView.post(this::loadBanner);
        }
        refreshStorageButton();
        refreshGoogleDriveButton();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        btnGoogleDrive.setOnClickListener(this);
        btnInternalStorage.setOnClickListener(this);
        btnSdcardStorage.setOnClickListener(this);
        btnCloudFilePicker.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_viewer, menu);
    }

    @Override
    protected void onBackPressed() {
        activity.gotoHome();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.use_googledrive:
                connectToDrive();
                break;
            case R.id.use_internal_storage:
                HelperUtil.setUseSdcard(false);
                refreshStorageButton();
                break;
            case R.id.use_sdcard_storage:
                // The SD card flag is set only when a card is present. Otherwise a toast is shown
                // and the current choice stays as it is.
                if(HelperUtil.hasSdcard()) {
                    HelperUtil.setUseSdcard(true);
                    refreshStorageButton();
                } else {
                    Toast.makeText(getContext(), getString(R.string.not_has_sdcard), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.show_drive_picker:
                showDriveFilePicker();
                break;
        }
    }

    /**
     * Any earlier child views are removed from the container, so only this banner is shown.
     */
    private void loadBanner() {
        adView = new AdView(requireContext());
        adView.setAdUnitId(getString(R.string.ad_unit_id_storage));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The adaptive banner needs its width in dp, which is the pixel width divided by screen
     * density. For example, 1080 px at density 2.75 gives (int)392.7 = 392 dp.
     */
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        // Falls back to the full screen width when the container has not been measured yet.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth);
    }


    /**
     * Does nothing unless an account is signed in. The dialog is bound to the "showdrivepicker"
     * preference key. If NoMoreShow_Dialog returns false, the Drive app opens straight away
     * instead of waiting for confirm.
     */
    void showDriveFilePicker() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireContext());
        if(account != null) {
            SweetDialog dialog = new SweetDialog(requireContext(), SweetDialog.NOMORESHOW_TYPE);
            dialog.setTitle(R.string.google_drive_title);
            dialog.setContentText(R.string.google_drive_desc);
            dialog.setContentTipText(String.format(getString(R.string.google_drive_tip), account.getEmail()));
            dialog.Set_SharePref_Key("showdrivepicker");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setConfirmClickListener(sd -> {
                showGoogleDrivePicker();
                dialog.dismiss();
            });
            if(!dialog.NoMoreShow_Dialog(getActivity())) {
                showGoogleDrivePicker();
            }
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the Drive app is not installed, so setFlags
     * throws NullPointerException. That exception leads to the store page: first through the
     * market scheme, then through the web page if no activity handles market links.
     */
    void showGoogleDrivePicker() {
        try {
            Intent intent = getActivity().getPackageManager()
                    .getLaunchIntentForPackage("com.google.android.apps.docs");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);

        } catch (NullPointerException n) {
            /* Drive app not installed: open its store page */

            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.docs")));
            } catch (ActivityNotFoundException anf) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id="
                                + "com.google.android.apps.docs")));
            }
        }
    }

    /**
     * Both buttons come from one flag, so exactly one of them is shown as activated.
     */
    void refreshStorageButton() {
        boolean boolSdcard = HelperUtil.useSdcard();
        btnInternalStorage.setActivated(!boolSdcard);
        btnSdcardStorage.setActivated(boolSdcard);
    }

    /**
     * The file picker section is shown only while the Drive flag is on.
     */
    void refreshGoogleDriveButton() {
        boolean boolDrive = HelperUtil.useGoogleDrive();
        btnGoogleDrive.setActivated(boolDrive);
        cloudFilePicker.setVisibility(boolDrive ? View.VISIBLE : View.GONE);
    }

    void refreshGoogleDriveText() {
        boolean boolDrive = HelperUtil.useGoogleDrive();
        tvCloudState.setText(boolDrive ? R.string.cloud_drive_state : R.string.cloud_drive_state_empty);
    }

    public void connectToDrive() {
        if(mDriveClient != null) {
            SweetDialog dialog = new SweetDialog(requireContext(), SweetDialog.NORMAL_TYPE);
            dialog.setTitle(R.string.notice_title);
            dialog.setContentText(R.string.google_drive_logout_message);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // Sign-out clears the flag, refreshes the views and sets mDriveClient to null, so the
            // next tap on the Drive button starts sign-in instead.
            dialog.setConfirmClickListener(sd -> {
                GoogleSignInOptions signInOption = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail().requestScopes(new Scope("https://www.googleapis.com/auth/drive.file")).build();

                GoogleSignInClient googleClient = GoogleSignIn.getClient(requireContext(), signInOption);
                googleClient.signOut();
                HelperUtil.setUseGoogleDrive(false);
                refreshGoogleDriveButton();
                refreshGoogleDriveText();
                btnCloudFilePicker.setVisibility(View.GONE);
                mDriveClient = null;
                dialog.dismiss();
            });
            dialog.show();
        } else {
            // An existing account goes straight to connectDrive. Scopes are not checked here,
            // unlike in onResume.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireContext());
            if(account == null) {
                googleDriveSignIn();
            } else {
                connectDrive(account);
            }
        }
    }

    /**
     * The credential asks only for the drive.file scope. The client is built before the flag is
     * set and checkStorage is queued, so the background task finds a non-null client.
     */
    void connectDrive(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                requireContext(), Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(account.getAccount());
        mDriveClient = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(getString(R.string.app_name))
                .build();
        HelperUtil.setUseGoogleDrive(true);
        refreshGoogleDriveButton();
        checkStorage();

        btnCloudFilePicker.setVisibility(View.VISIBLE);
    }

    /**
     * Start sign in activity.
     */
    private void googleDriveSignIn() {
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient();
        requestIntentLauncher.launch(googleSignInClient.getSignInIntent());
    }

    /**
     * Build a Google SignIn client.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(requireContext(), signInOptions);
    }

    @Override
    public void onResult(int requestCode) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireContext());
        if(account == null) return;

        connectDrive(account);
    }

    /**
     * mDriveClient is copied once, so a sign-out that nulls the field cannot change the client
     * between the null check and the request.
     */
    void checkStorage() {
        mExecutor.execute(() -> {
            Drive driveClient = mDriveClient;
            if(driveClient == null) return;

            try {
                // Only the storageQuota field is requested. Free space is limit minus usage in
                // bytes, divided by 1024×1024 to get MB. For example, a limit of 16106127360 and
                // usage of 5368709120 give 10737418240 / 1048576 = 10240.0.
                About about = driveClient.about().get().setFields("storageQuota").execute();
                long usedSize = about.getStorageQuota().getUsage();
                long totalSize = about.getStorageQuota().getLimit();

                getActivity().runOnUiThread(() -> {
                    TextView cloudState = tvCloudState;
                    if(cloudState != null) {
                        cloudState.setText(String.format(getString(R.string.cloud_drive_state_remain), (float)(totalSize - usedSize) / (1024 * 1024)));
                    }
                });
            } catch (Exception e) {
                // An auth error the user can fix launches its consent intent with request code 10.
                // Every other failure is only printed, and the text stays as it was.
                if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 10 /*REQUEST_AUTHORIZATION*/);
                }
                e.printStackTrace();
            }
        });
    }
}
