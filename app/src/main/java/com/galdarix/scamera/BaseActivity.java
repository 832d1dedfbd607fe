/*
 * Base activity that supplies shared screen behaviour on top of the network-message handling of
 * BaseHandlerActivity. onCreate turns on edge-to-edge drawing and keep-screen-on, inflates the
 * subclass layout and looks up its progress bar, then builds a PermissionHelper. Results from the
 * two result launchers are reported back to that helper. The class also owns an optional dimmer
 * overlay and a list of loaded native ads that is handed to a listener. It overrides the
 * maintenance, update and error callbacks to show blocking dialogs that end the activity.
 */
package com.galdarix.scamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseMaintenance;
import com.galdarix.scamera.protocol.ResponseNeedUpdate;
import com.galdarix.scamera.ui.listener.NativeAdListener;
import com.galdarix.scamera.ui.view.DimmerView;
import com.galdarix.scamera.util.PermissionHelper;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends BaseHandlerActivity {
    /**
     * Holds every native ad loaded during this activity's life; each one is destroyed and the list
     * emptied in onDestroy.
     */
    private List<NativeAd> nativeAds = new ArrayList<>();
    private NativeAdListener nativeAdListener;
    protected PermissionHelper permissionHelper;
    public PermissionHelper getPermissionHelper() {
        return this.permissionHelper;
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as
     * registerForActivityResult requires. A granted permission is reported as 0 and a denied one
     * as -1.
     */
    ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestPermission(),
        (isGranted) -> {
            if (isGranted) {
                if (permissionHelper != null) {
                    permissionHelper.onResult(0);
                }
            } else {
                if (permissionHelper != null) {
                    permissionHelper.onResult(-1);
                }
            }
        }
    );

    /**
     * Reports 0 to the helper whatever result code or data the started activity returns.
     */
    ActivityResultLauncher<Intent> requestIntentLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        (result) -> {
            if (permissionHelper != null) {
                permissionHelper.onResult(0);
            }
        }
    );
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getLayoutId returns 0 here, so each subclass overrides it to give its layout. The
        // progress lookup on the next line depends on that layout containing R.id.progress, and
        // progress stays null if it does not.
        setContentView(getLayoutId());
        progress = findViewById(R.id.progress);
        // Built after both launchers are registered, because the helper receives them.
        permissionHelper = new PermissionHelper(this, requestPermissionLauncher, requestIntentLauncher);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    protected int getLayoutId() {
        return 0;
    }

    protected LinearProgressIndicator progress;

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDimmerView();
        // Releases each held ad before the list is emptied.
        for (NativeAd ad : nativeAds) ad.destroy();
        nativeAds.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.onCameraActivityResume();
    }

    @Override
    public void onPause() {
        // The shared visibility flag is cleared before super.onPause, while onResume sets it only
        // after super.onResume.
        App.onCameraActivityPause();
        super.onPause();
    }

    /**
     * show() is called only after the view is made VISIBLE, so a bar left GONE by hideProgress can
     * appear again. Passing false calls hide() but does not set GONE.
     */
    protected void setLoading(boolean isLoading) {
        if (progress!= null) {
            if (isLoading) {
                progress.setVisibility(View.VISIBLE);
                progress.show();
            } else {
                progress.hide();
            }
        }
    }

    protected void hideProgress() {
        if (progress!= null) {
            progress.setVisibility(View.GONE);
        }
    }

    DimmerView dimmerView;

    /**
     * Dismisses only an overlay that is still enabled, but always disposes and drops the
     * reference. After this, isDimmerEnabled returns false.
     */
    public void dismissDimmerView() {
        if (dimmerView!= null) {
            if (dimmerView.isEnable()) {
                dimmerView.dismiss(false);
            }
            dimmerView.dispose();
            dimmerView = null;
        }
    }

    public boolean isDimmerEnabled() {
        return dimmerView != null && dimmerView.isEnable();
    }

    /**
     * Any existing overlay is dismissed and disposed unconditionally before a new one is built. On
     * Android Q and later the activity is also set to turn the screen on and show over the lock
     * screen. The matching window flags are added on every version. cooltime and showDimmer are
     * passed to the new DimmerView unchanged.
     */
    public void showDimmerView(int cooltime, boolean showDimmer, DimmerView.DimmerCallback callback) {
        if (dimmerView != null) {
            dimmerView.dismiss(false);
            dimmerView.dispose();
            dimmerView = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dimmerView = new DimmerView(this);
        dimmerView.setCooltime(cooltime).setShowDimmer(showDimmer).show(callback);
    }

    public void setNativeAdListener(NativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
        if (this.nativeAdListener != null) {
            // The listener is given the ads loaded so far straight away, so one set after loading
            // still receives them. The same live list instance is passed on every later
            // notification.
            this.nativeAdListener.onAdLoaded(nativeAds);
        }
    }

    /**
     * Each loaded ad is appended. The list is cleared only at destroy, so repeated calls keep adding.
     */
    public void loadNativeAds() {
        // The ad unit comes from a string resource. Each ad that arrives is appended, and the
        // listener gets the whole list again.
        AdLoader adLoader = new AdLoader.Builder(this, getString(R.string.ad_unit_id))
                .forNativeAd(ad -> {
                    nativeAds.add(ad);
                    if (nativeAdListener != null) {
                        nativeAdListener.onAdLoaded(nativeAds);
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }


    /**
     * Shows a non-cancelable warning with only a confirm button. Confirming opens the response
     * link or the store page and then finishes this activity.
     */
    @Override
    public void handle(ResponseMaintenance response) {
        SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
        dialog.setTitle(R.string.alert_title);
        dialog.setContentText(R.string.alert_server_maintenance_message);
        dialog.setCancelable(false);
        dialog.setShowCancel(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmClickListener((sweetAlertDialog) -> {
            gotoLink(response.link);
            finish();
        });
        dialog.show();
        setLoading(false);
    }

    /**
     * A null or empty link opens this package's store page through the market scheme. If no app
     * handles that scheme, it falls back to the web address. A non-empty link is opened as given,
     * with no fallback.
     */
    void gotoLink(String link) {
        if (TextUtils.isEmpty(link)) {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
    }

    /**
     * Same blocking flow as the maintenance dialog, but with the update message. Here the dialog
     * is also dismissed after finish().
     */
    @Override
    public void handle(ResponseNeedUpdate response) {
        SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
        dialog.setTitle(R.string.notice_title);
        dialog.setContentText(R.string.alert_need_update_message);
        dialog.setCancelable(false);
        dialog.setShowCancel(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setConfirmClickListener((sweetAlertDialog) -> {
            gotoLink(response.link);
            finish();
            dialog.dismiss();
        });
        dialog.show();
        setLoading(false);
    }

    @Override
    public void handle(String action, String response) {
        if (action.equals(FCMProtocol.ACTION_NET_ERROR)) {
            if (response.contains("com.android.volley.TimeoutError")) {
                SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
                dialog.setTitle(R.string.alert_title);
                dialog.setContentText(R.string.alert_server_maintenance_message);
                dialog.setCancelable(false);
                dialog.setShowCancel(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setConfirmClickListener((sweetAlertDialog) -> {
                    finish();
                });
                dialog.show();
            } else {
                SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
                dialog.setTitle(R.string.notice_title);
                dialog.setContentText(R.string.alert_net_error_message);
                dialog.setCancelable(false);
                dialog.setShowCancel(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setConfirmClickListener((sweetAlertDialog) -> {
                    finish();
                    dialog.dismiss();
                });
                dialog.show();
            }
        } else if (action.equals(FCMProtocol.ACTION_ERROR)) {
            SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
            dialog.setTitle(R.string.notice_title);
            dialog.setContentText(R.string.alert_net_error_message);
            dialog.setCancelable(false);
            dialog.setShowCancel(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setConfirmClickListener((sweetAlertDialog) -> {
                finish();
                dialog.dismiss();
            });
            dialog.show();
        }
        // Runs for every action, including ones that show no dialog, so loading is always cleared.
        setLoading(false);
    }
}
