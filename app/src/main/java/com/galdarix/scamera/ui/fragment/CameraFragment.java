/*
 * Shows the live camera preview from a bound CameraService and reacts to the events that service
 * reports. onStart asks for camera permission and binds the service. The connection registers this
 * fragment as listener, attaches the proxy sink and opens the camera, and the service's onReady
 * callback then posts initRenderer, which sets up the SurfaceViewRenderer once with the shared EGL
 * context and drawer. While bound, onPostFrame redraws the overlay and the handle methods show
 * motion indicators or apply mirroring. The dimmer and onStop unbind the service and detach the
 * sink, onDimmerStop binds it again, and a banner ad is loaded for non-premium users.
 */
package com.galdarix.scamera.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.App;
import com.galdarix.scamera.BaseFragment;
import com.galdarix.scamera.R;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.ResponseCameraStop;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.service.CameraService;
import com.galdarix.scamera.service.ICameraService;
import com.galdarix.scamera.service.ServiceHelper;
import com.galdarix.scamera.ui.view.DimmerView;
import com.galdarix.scamera.ui.view.OverlayView;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.NavigationHelper;
import com.galdarix.scamera.webrtc.CustomDrawer;
import com.galdarix.scamera.webrtc.ProxyVideoSink;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class CameraFragment extends BaseFragment
        implements ICameraService, DimmerView.DimmerCallback {
    /**
     * Guards initRenderer so the renderer is initialized at most once per view; it stays false
     * until the service is bound and its EGL base exists.
     */
    private boolean rendererInitialized = false;
    private SurfaceViewRenderer fullscreenRenderer;
    private ImageButton movementNotifyButton;
    /**
     * The service delivers frames to this sink, not to the renderer directly; its target is set to
     * the renderer in onCreateView and cleared in onDestroy, so the sink object the service holds
     * never changes while renderers come and go.
     */
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    private View statRecording;
    private FrameLayout rootFrameLayout;
    private FrameLayout adContainerView;
    private OverlayView overlayView;
    private AdView adView;
    private Handler dimHandler;
    /**
     * Created in onCreateView, so it runs on the thread that builds the view; it hides the
     * recording indicator and moves initRenderer from onReady onto that thread.
     */
    private Handler timeoutHandler;
    private CustomDrawer drawer;
    private CameraService cameraService;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        timeoutHandler = new Handler();
        dimHandler = new Handler();
        // A newly inflated view brings a new renderer that has not been initialized, so the flag
        // from an earlier view must not carry over.
        rendererInitialized = false;

        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        rootFrameLayout = view.findViewById(R.id.root);
        fullscreenRenderer = view.findViewById(R.id.fullscreen_video_view);
        statRecording = view.findViewById(R.id.state_recording);
        overlayView = view.findViewById(R.id.overlay_view);
        localProxyVideoSink.setTarget(fullscreenRenderer);
        adContainerView = view.findViewById(R.id.ad_view_container);

        View cameraFragmentContainer = view.findViewById(R.id.camera_fragment_container);
        if (cameraFragmentContainer instanceof FrameLayout) {
            cameraFragmentContainer.bringToFront();
        }

        if (!HelperUtil.isPremium()) {
            // Posted so the banner is built after the container is attached and usually measured;
            // if its width is still 0, getAdSize falls back to the screen width.
            adContainerView.post(this::loadBanner);
        }
        // On a first creation cameraService is still null, so this returns at once and the real
        // setup happens later through onReady.
        initRenderer();
        view.findViewById(R.id.button_setting).setOnClickListener(v -> NavigationHelper.openCameraSettingFragment(getParentFragmentManager(), null));
        // Passing this fragment as the callback means showing the dimmer unbinds the service
        // through onDimmerStart, and hiding it binds again through onDimmerStop.
        view.findViewById(R.id.button_lock_screen).setOnClickListener(v -> activity.showDimmerView(10000, true, this));
        movementNotifyButton = view.findViewById(R.id.button_movement_notfy);
        movementNotifyButton.setOnClickListener(v -> {
            // Defaults to true when unset; the toast reports the new value, which is the negation
            // of the value read here.
            boolean moveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true);
            HelperUtil.setPrefernceToBoolean(R.string.camera_move_detect_key, !moveDetect);
            Toast.makeText(getContext(), getString(!moveDetect ? R.string.move_detect_noti_on : R.string.move_detect_noti_off), Toast.LENGTH_SHORT).show();
            refreshMovementNotifyButton();
        });
        refreshMovementNotifyButton();
        hideProgress();

        return view;
    }

    private void updateOverlaySize() {
        if (overlayView == null || fullscreenRenderer == null) return;
        ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();
        // Sizes are compared first so layout is requested only when the renderer size actually
        // changed.
        if (layoutParams.width != fullscreenRenderer.getWidth() ||
                layoutParams.height != fullscreenRenderer.getHeight()) {
            layoutParams.width = fullscreenRenderer.getWidth();
            layoutParams.height = fullscreenRenderer.getHeight();
            overlayView.setLayoutParams(layoutParams);
        }
    }

    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast only holds because the service returns its LocalBinder, which requires it
            // to run in this process.
            CameraService.LocalBinder localBinder = (CameraService.LocalBinder) binder;
            cameraService = localBinder.getService();
            cameraService.setCameraServiceListener(CameraFragment.this);
            cameraService.addLocalRenderer(localProxyVideoSink);
            // The listener and sink are registered before openCamera, so this fragment is already
            // in place for any callbacks or frames that opening the camera produces.
            cameraService.openCamera();
            // The renderer keeps the drawer it was set up with, so a rebind reuses it.
            if (drawer == null)
                drawer = cameraService.createDrawer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost unexpectedly, not on a normal unbind, so the
            // drawer is released here and a new one is created on the next connect.
            if (cameraService != null) {
                cameraService.setCameraServiceListener(null);
                cameraService.releaseDrawer(drawer);
            }
            drawer = null;
            cameraService = null;
        }
    };

    void initDimmerView() {
        boolean autoSleep = HelperUtil.getSwitchPrefernceValue(R.string.auto_sleep_key, true);
        if (autoSleep) {
            // Returning false leaves the touch unconsumed, so it still reaches the views; every
            // touch just restarts the sleep countdown.
            rootFrameLayout.setOnTouchListener((v, event) -> {
                startDimmerTimer();
                return false;
            });
            // Runs on every onResume, so each return to the screen starts a fresh countdown when
            // auto-sleep is on (default true).
            startDimmerTimer();
        }
    }

    private void loadBanner() {
        if (getContext() == null) return;

        adContainerView.setVisibility(View.VISIBLE);
        adView = new AdView(requireContext());
        adView.setAdUnitId(getString(R.string.ad_unit_id_cctv));
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.e("AdMob", "CameraFragment Ad Failed: " + loadAdError.getMessage());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("AdMob", "CameraFragment Ad Loaded");
            }
        });

        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp for the adaptive banner; for example, a 1080 px wide container at
        // density 2.75 gives 392 dp after truncation.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(requireContext(), adWidth);
    }

    void startDimmerTimer() {
        // Clearing pending posts first keeps at most one countdown alive, so touches extend the
        // timer instead of stacking timers.
        dimHandler.removeCallbacksAndMessages(null);
        dimHandler.postDelayed(() -> {
            // After 180000 ms (three minutes) without a restart, the dimmer is shown unless it is
            // already showing or the activity is gone.
            if (activity != null && !activity.isDimmerEnabled())
                activity.showDimmerView(10000, false, CameraFragment.this);
        }, 180000L);
    }

    void refreshMovementNotifyButton() {
        if (movementNotifyButton != null) {
            boolean moveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true);
            movementNotifyButton.setBackgroundResource(moveDetect ? R.drawable.ic_baseline_location_searching_24 : R.drawable.ic_baseline_location_disabled_24);
        }
    }

    @Override
    public void onDimmerStart() {
        if (cameraService != null) {
            cameraService.setCameraServiceListener(null);
            cameraService.removeLocalRenderer(localProxyVideoSink);
        }
        try {
            // unbindService throws when the connection is not bound, for example after permission
            // was refused or the dimmer already unbound it; the exception is swallowed so a second
            // unbind is harmless.
            App.getApp().unbindService(conn);
        } catch (Exception ignored) {
        }
        cameraService = null;
    }

    @Override
    public void onDimmerStop() {
        Intent serviceIntent = new Intent(App.getApp().getApplicationContext(), CameraService.class);
        // Binding again runs onServiceConnected once more, which reattaches the sink and calls
        // openCamera while keeping the existing drawer.
        App.getApp().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void handle(ResponseCameraStop res) {
        // A camera-stop response ends the whole activity, not just this fragment.
        getActivity().finish();
    }

    @Override
    public void handle(ResponseReqFunc reqFunc) {
        // Only requests carrying this device's id are acted on; the type is matched by FuncType
        // ordinal, so the order of the FuncType constants must agree with the sender's.
        if (reqFunc.deviceId.equals(DeviceUtil.getDeviceId())) {
            if (FuncType.SwitchCamera.ordinal() == reqFunc.type) {

                Log.d("CameraFragment", "SwitchCamera handled in fragment. Mirror: " + reqFunc.value);

                if (cameraService != null && fullscreenRenderer != null) {

                    // parseBoolean yields true only for "true" in any letter case; null or any
                    // other text gives false, meaning no mirroring.
                    boolean isMirror = Boolean.parseBoolean(reqFunc.value);

                    fullscreenRenderer.setMirror(isMirror);
                }
            } else if (FuncType.MoveDetect.ordinal() == reqFunc.type) {
                refreshMovementNotifyButton();
            }
        }
    }

    @Override
    public void handle(String action, String body) {
        if (action.equals(FCMProtocol.ACTION_NOTIFY_MOTIONDETECTED)) {
            // Removing before posting restarts the countdown, so the indicator stays visible until
            // REC_TIME_MS after the last motion notice.
            timeoutHandler.removeCallbacks(hideRecRunnable);
            timeoutHandler.postDelayed(hideRecRunnable, Const.REC_TIME_MS);
            statRecording.setVisibility(View.VISIBLE);
        } else if (action.equals(FCMProtocol.ACTION_NOTIFY_PHONEINMOTION)) {
            // The toast needs both movement detection and phone-in-motion enabled; each defaults
            // to true when unset.
            if (HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true) && HelperUtil.getSwitchPrefernceValue(R.string.phone_in_motion_key, true)) {
                Toast.makeText(getContext(), getString(R.string.phone_in_motion), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onBackPressed() {
        SweetDialog sweetDialog = new SweetDialog(requireContext(), SweetDialog.NORMAL_TYPE);
        sweetDialog.setTitle(R.string.camera_exit);
        sweetDialog.setContentText(R.string.camera_exit_desc);
        sweetDialog.setCancelable(true);
        sweetDialog.setCanceledOnTouchOutside(true);
        // Only confirming stops the service and finishes the activity; cancelling or touching
        // outside leaves the camera running.
        sweetDialog.setConfirmClickListener((b) -> {
            ServiceHelper.stop(CameraService.class);
            getActivity().finish();
        });
        sweetDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_camera, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        initDimmerView();
    }

    @Override
    public void onStop() {
        // Stopping the fragment detaches the sink and drops the listener before unbinding, so no
        // frames or callbacks reach a stopped view.
        if (cameraService != null) {
            cameraService.setCameraServiceListener(null);
            cameraService.removeLocalRenderer(localProxyVideoSink);
        }
        try {
            App.getApp().unbindService(conn);
        } catch (Exception ignored) {
        }
        cameraService = null;

        // Also cancels the sleep countdown; onResume starts a new one.
        if (dimHandler != null)
            dimHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Permission is checked on every start, and the service is bound only after the result
        // arrives.
        activity.getPermissionHelper().callCameraPermission((result) -> {
            // Binding happens only when result is 0; any other value returns to the main screen.
            if (result == 0) {
                Intent serviceIntent = new Intent(App.getApp().getApplicationContext(), CameraService.class);
                App.getApp().bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
            } else {
                NavigationHelper.gotoMainFragment(getParentFragmentManager(), null);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The target is cleared before the renderer is released, so frames still arriving from the
        // service are not passed to a released renderer.
        localProxyVideoSink.setTarget(null);
        if (dimHandler != null)
            dimHandler.removeCallbacksAndMessages(null);
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            // Nulling the field makes the null checks in initRenderer and the handle methods skip
            // the released renderer.
            fullscreenRenderer = null;
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    void initRenderer() {
        // Needs the view's renderer, a bound service and its EGL base; otherwise it returns
        // quietly and a later onReady call tries again.
        if (rendererInitialized || fullscreenRenderer == null || cameraService == null)
            return;
        EglBase rootEglBase = cameraService.getRootEglbase();
        if (rootEglBase == null)
            return;
        try {
            fullscreenRenderer.init(rootEglBase.getEglBaseContext(), null, EglBase.CONFIG_PLAIN, drawer);
            fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            fullscreenRenderer.setEnableHardwareScaler(true);
            // The initial mirroring follows the camera's facing; later SwitchCamera requests in
            // handle(ResponseReqFunc) override it.
            fullscreenRenderer.setMirror(cameraService.isFrontFacingCamera());
            // Set only after every setup call succeeded; if init throws, the flag stays false and
            // the next onReady retries.
            rendererInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize renderer", e);
        }
    }

    @Override
    public void onPostFrame() {
        if (overlayView != null && cameraService != null) {
            OverlayView.DrawCallback callback = cameraService.getDrawCallback();
            if (callback != null) {
                // Clearing before adding keeps the overlay holding at most one callback, the
                // service's current one, instead of gaining one per frame.
                overlayView.clearCallbacks();
                overlayView.addCallback(callback);
            }
            // postInvalidate may be called from a non-UI thread, which suits a per-frame callback.
            overlayView.postInvalidate();
        }
    }

    @Override
    public void onReady() {
        // Posting moves renderer setup onto the thread of the handler made in onCreateView,
        // whatever thread reported readiness.
        timeoutHandler.post(this::initRenderer);
    }

    /**
     * Posted after each motion notice; hides the recording indicator once no new notice has
     * arrived for REC_TIME_MS.
     */
    private final Runnable hideRecRunnable = () -> {
        if (statRecording != null) {
            statRecording.setVisibility(View.GONE);
        }
    };
}
