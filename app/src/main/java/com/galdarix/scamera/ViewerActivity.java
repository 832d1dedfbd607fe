/*
 * Shows a live remote camera stream over WebRTC and lets the viewer control that camera. onCreate
 * reads the camera Device from the intent extras and builds the renderer and ViewerClient on one
 * shared EglBase. It then binds SignalService, and the connection callback sends the camera info.
 * Signalling replies arrive through the handle methods, which pass the remote SDP and ICE
 * candidates into ViewerClient; the peer-connection callbacks send the local answer and candidates
 * back through SignalService. Camera control buttons only send requests, and cameraDevice fields
 * and icons change when a matching ResponseFunc comes back, while rotation and mirroring stay
 * local and are stored per device id.
 */
package com.galdarix.scamera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;

import cn.pedant.SweetAlert.SweetDialog;

import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.model.Device;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.IceCandidate;
import com.galdarix.scamera.model.SessionDescription;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseFunc;
import com.galdarix.scamera.protocol.ResponseJoin;
import com.galdarix.scamera.service.SignalService;
import com.galdarix.scamera.ui.listener.ZoomSliderListener;
import com.galdarix.scamera.ui.view.ZoomSliderLayout;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.LowLightInfo;
import com.galdarix.scamera.webrtc.ExDrawerPool;
import com.galdarix.scamera.webrtc.ProxyVideoSink;
import com.galdarix.scamera.webrtc.SurfaceViewRenderer;
import com.galdarix.scamera.webrtc.ViewerClient;
import com.galdarix.scamera.webrtc.WebRtcClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.webrtc.EglBase;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public class ViewerActivity extends BaseActivity implements WebRtcClient.PeerConnectionEvents, RTCStatsCollectorCallback, RendererCommon.RendererEvents {

    protected final String TAG = getClass().getSimpleName();
    /**
     * Rotation angles in degrees applied to the renderer; rotateIndex selects one entry and is
     * persisted per device, so it must stay within 0..3.
     */
    private final int[] ROTATE_VALUES = {0, 90, 180, 270};
    /**
     * Indirection between the peer connection and fullscreenRenderer: disconnect clears its target
     * before the renderer is released, so frames still arriving are not pushed into a released
     * view.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    /**
     * Sink list handed to createPeerConnection; it holds only remoteProxyRenderer.
     */
    private final List<VideoSink> remoteSinks = new ArrayList<>();
    /**
     * Bound through the application context in onCreate and unbound in onDestroy; until
     * onServiceConnected runs, signalService is null and every control button silently skips its
     * request.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SignalService.LocalBinder binder = (SignalService.LocalBinder) service;
            signalService = binder.getService();
            // Sending the camera's firebaseId and sessionId is the first signalling step and
            // happens as soon as the binding is live.
            signalService.sendCameraInfo(cameraDevice.firebaseId, cameraDevice.sessionId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            signalService = null;
        }
    };
    private SurfaceViewRenderer fullscreenRenderer;
    private ViewerClient viewerClient;
    private Device cameraDevice;
    private EglBase eglBase;
    private ImageButton lightButtonView;
    private ImageButton lowLightButtonView;
    private ImageButton soundButtonView;
    private ImageButton switchCameraButton;
    private View hudControllView;
    private LinearProgressIndicator progress;
    private LinearLayout mainSettingLayout, settingLayout;
    private TextView textViewerCount;
    private ImageButton micButtonView;
    private ImageButton recordingButtonView;
    private ImageButton viewerVideoMenu;
    /**
     * Starts false, so the local microphone track is disabled when the peer connection is built
     * and only turned on by the mic button.
     */
    private boolean micToggle;
    /**
     * Set by the first back press to mark that a closing frame capture is already pending; a
     * second press takes the default back path instead.
     */
    boolean finishFlag;
    private int rotateIndex;
    private SignalService signalService;
    private Handler timeoutHandler;
    private ZoomSliderLayout zoomSlider;
    /**
     * Creates the video drawers for both the renderer and ViewerClient, so low-light shader
     * changes in handle(ResponseFunc) go through this one pool.
     */
    private ExDrawerPool drawerPool = new ExDrawerPool();
    private FrameLayout adContainerView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        timeoutHandler = new Handler(Looper.getMainLooper());

        // Without a device in the extras there is nothing to connect to, so the activity closes
        // before any view, renderer or service is set up; onDestroy null-checks what is left
        // unset.
        cameraDevice = Device.fromBundle(getIntent().getExtras());
        if (cameraDevice == null) {
            finish();
            return;
        }

        progress = findViewById(R.id.progress);
        // The shared main-thread handler is passed in here as well, so its callbacks are also
        // cleared when onDestroy removes all messages.
        zoomSlider = new ZoomSliderLayout(this, timeoutHandler, 80);
        zoomSlider.setListener(new ZoomSliderListener() {
            @Override
            public void onStartTrackingTouch(@NonNull Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(@NonNull Slider slider) {
                if (signalService != null) {
                    // Zoom is sent once per drag when the finger lifts, not on every value change;
                    // the slider value is sent as its Float string form.
                    signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.Zoom, Float.toString(slider.getValue()));
                }
            }

            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {

            }
        });
        // Starts at the zoom the camera last reported in the Device extras.
        zoomSlider.setValue(cameraDevice.zoom);

        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        eglBase = EglBase.create();

        LowLightInfo lowLightInfo = HelperUtil.getLowLightInfo(cameraDevice.lowLight);
        // The renderer and ViewerClient each get their own drawer from drawerPool, both built from
        // the camera's current low-light setting.
        fullscreenRenderer.init(eglBase.getEglBaseContext(), this, EglBase.CONFIG_PLAIN, drawerPool.create(lowLightInfo));

        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullscreenRenderer.setEnableHardwareScaler(true);
        // Kept hidden until onFirstFrameRendered fades it in, so no black surface shows while
        // connecting.
        fullscreenRenderer.setVisibility(View.GONE);
        remoteProxyRenderer.setTarget(fullscreenRenderer);
        remoteSinks.add(remoteProxyRenderer);

        viewerClient = new ViewerClient(getApplicationContext(), eglBase, this, drawerPool.create(lowLightInfo));

        // Audio is set before the factory and peer connection are created, so the first connection
        // already uses the current mic state.
        viewerClient.setAudioEnabled(micToggle);
        viewerClient.createPeerConnectionFactory();
        viewerClient.createPeerConnection(remoteSinks);

        // Connection watchdog: onFirstFrameRendered hides progress, so if it is still visible
        // after 10000 ms no frame has arrived and the viewer gives up with a retry message.
        timeoutHandler.postDelayed(() -> {
            if (progress.getVisibility() == View.VISIBLE) {
                Toast.makeText(getBaseContext(), getString(R.string.retry_again), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, 10000);

        mainSettingLayout = findViewById(R.id.mainSettingLayout);
        settingLayout = findViewById(R.id.settingLayout);
        viewerVideoMenu = findViewById(R.id.viewer_video_menu);
        viewerVideoMenu.setOnClickListener(v -> onClickSettingMenu());

        textViewerCount = findViewById(R.id.text_viewer_count);
        // Shows "1/5" until the camera reports a ViewerCount; the maximum of 5 is fixed here and
        // in handle(ResponseFunc).
        updateViewerCount(1, 5);


        hudControllView = findViewById(R.id.camera_controller_container);
        hudControllView.setVisibility(View.GONE);

        micButtonView = findViewById(R.id.button_mic);
        // The mic state is purely local: it toggles ViewerClient audio and the button's activated
        // look without any signalling.
        micButtonView.setOnClickListener(v -> {
            micToggle = !micToggle;
            viewerClient.setAudioEnabled(micToggle);
            micButtonView.setActivated(micToggle);
            HelperUtil.vibration();
        });

        recordingButtonView = findViewById(R.id.button_recording);
        recordingButtonView.setOnClickListener(v -> {
            // Only a permission result of 0 continues; any other value leaves recording unchanged.
            permissionHelper.callStoragePermission(result -> {
                if (result != 0) {
                    return;
                }

                // Toggles on ViewerClient's own recording state, so the button state follows a
                // start or stop rather than holding a separate flag.
                if (viewerClient.isRecording()) {
                    viewerClient.stopRecording();
                    Toast.makeText(this.getBaseContext(), getString(R.string.recording_path), Toast.LENGTH_SHORT).show();
                    HelperUtil.vibration();
                    recordingButtonView.setActivated(false);
                } else {
                    Toast.makeText(this.getBaseContext(), getString(R.string.recording_start), Toast.LENGTH_SHORT).show();
                    viewerClient.startRecording();
                    recordingButtonView.setActivated(true);
                    HelperUtil.vibration();
                }
            });
        });

        findViewById(R.id.button_back).setOnClickListener(v -> {
            onBackPressed();
        });

        findViewById(R.id.button_photo).setOnClickListener(v -> {
            // permission 추가
            permissionHelper.callStoragePermission(result -> {
                if (result != 0) {
                    return;
                }
                // Captures the next rendered frame at full scale (1f); saving the bitmap runs on a
                // new worker thread, and the vibration and toast are posted back to the UI thread.
                fullscreenRenderer.addFrameListener(bitmap -> {
                    new Thread(() -> {
                        HelperUtil.saveBitmap(bitmap);
                        runOnUiThread(() -> {
                            HelperUtil.vibration();
                            Toast.makeText(this.getBaseContext(), getString(R.string.recording_path), Toast.LENGTH_SHORT).show();
                        });

                    }).start();

                }, 1f);
            });


        });

        lightButtonView = findViewById(R.id.button_light);
        lightButtonView.setOnClickListener(v -> {
            // Asks for the opposite of the light state last reported; cameraDevice.light and the
            // icon are updated only when the camera answers with a Light ResponseFunc.
            boolean light = !cameraDevice.light;

            if (signalService != null) {
                signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.Light, Boolean.toString(light));
            }

            HelperUtil.vibration();
        });

        lowLightButtonView = findViewById(R.id.night_vision_btn);
        lowLightButtonView.setOnClickListener(v -> {
            // The request value is what convertLowLightInfo derives from the current setting; the
            // icon and shaders change only after the LowLight response arrives.
            LowLightInfo info = HelperUtil.getLowLightInfo(cameraDevice.lowLight);

            if (signalService != null) {
                signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.LowLight, Integer.toString(HelperUtil.convertLowLightInfo(info)));
            }

            HelperUtil.vibration();
        });

        refreshLowLightButton();

        findViewById(R.id.siren_btn).setOnClickListener(v -> {
            if (signalService != null) {
                // Siren carries no value, so an empty string is sent.
                signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.Siren, "");
            }
            HelperUtil.vibration();
        });

        refreshFlashButton();

        switchCameraButton = findViewById(R.id.button_camera_switch);
        switchCameraButton.setOnClickListener(v -> {
            // Requests the opposite of the last reported facing; cameraDevice.frontFace is updated
            // only by the SwitchCamera response.
            boolean frontFace = !cameraDevice.frontFace;

            if (signalService != null) {
                signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.SwitchCamera, Boolean.toString(frontFace));
            }
            HelperUtil.vibration();


            // Spins the button two full turns (-720 degrees) about its centre over 2000 ms as tap
            // feedback, independent of whether the request was sent.
            RotateAnimation anim = new RotateAnimation(0, -720.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(2000);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            switchCameraButton.startAnimation(anim);

        });

        // Restores this device's saved rotation index, defaulting to 0 (no rotation).
        rotateIndex = HelperUtil.getInt(cameraDevice.deviceId + "_ro", 0);
        fullscreenRenderer.setRotate(ROTATE_VALUES[rotateIndex]);

        findViewById(R.id.button_rotate).setOnClickListener(v -> {
            // Cycles through ROTATE_VALUES, wrapping past the end: a stored 2 shows 180, one tap
            // gives 3 (270), the next goes to 4 and wraps to 0.
            rotateIndex += 1;
            if (ROTATE_VALUES.length <= rotateIndex) {
                rotateIndex = 0;
            }
            fullscreenRenderer.setRotate(ROTATE_VALUES[rotateIndex]);

            HelperUtil.vibration();
            HelperUtil.set(cameraDevice.deviceId + "_ro", rotateIndex);
        });

        // Mirroring defaults to on when nothing is stored for this device.
        fullscreenRenderer.setMirror(HelperUtil.getBoolean(cameraDevice.deviceId + "_flip", true));

        findViewById(R.id.button_flip).setOnClickListener(v -> {
            // Reads the stored value rather than a field, so the stored flag and the renderer stay
            // in step: with nothing stored the default true becomes false on the first tap.
            boolean flip = !HelperUtil.getBoolean(cameraDevice.deviceId + "_flip", true);
            fullscreenRenderer.setMirror(flip);

            HelperUtil.vibration();
            HelperUtil.set(cameraDevice.deviceId + "_flip", flip);
        });


        soundButtonView = findViewById(R.id.button_sound);
        soundButtonView.setOnClickListener(v -> {
            // Requests the opposite of the reported audio state; the icon changes only when the
            // Audio response comes back.
            boolean audio = !cameraDevice.audio;

            if (signalService != null) {
                signalService.sendReqFuncValue(cameraDevice.firebaseId, cameraDevice.deviceId, cameraDevice.sessionId, FuncType.Audio, Boolean.toString(audio));
            }
            HelperUtil.vibration();
        });

        refreshAudioButton();

        // Binding through the application context rather than this activity; onDestroy unbinds
        // through the same context.
        Intent intent = new Intent(App.getApp().getApplicationContext(), SignalService.class);
        App.getApp().bindService(intent, conn, Context.BIND_AUTO_CREATE);

        adContainerView = findViewById(R.id.ad_view_container);

        if (!HelperUtil.isPremium()) {
            // Posted so it runs after layout, when adContainerView has a real width for the
            // adaptive banner size.
            adContainerView.post(() -> {
                loadBanner();
            });
        }

        // Back handling: the first press sets finishFlag, schedules finish after 500 ms and asks
        // saveFrame to store the current frame, which also finishes once the frame arrives; the
        // timer makes sure the activity closes even if no frame is delivered.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!finishFlag) {
                    finishFlag = true;

                    timeoutHandler.postDelayed(() -> {
                        finish();
                    }, 500);

                    saveFrame();
                } else {
                    // Disabling this callback before re-dispatching lets the press reach the
                    // default handling instead of looping back here.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_viewer;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void onClickSettingMenu() {
        if (viewerVideoMenu == null) return;
        // A visible settingLayout means the sub-menu is open, so a tap returns to the main
        // controls and shows the left arrow; otherwise it opens the sub-menu.
        if (settingLayout.getVisibility() == View.VISIBLE) {
            openSettingMenu();
            viewerVideoMenu.setImageResource(R.drawable.ic_left_arrow);
        } else {
            closeSettingMenu();
            viewerVideoMenu.setImageResource(R.drawable.ic_right_arrow);
        }
    }

    private void openSettingMenu() {
        // Slides the main controls in from one full width to the left (-1 relative to self) to 0
        // over 200 ms.
        TranslateAnimation settingToMain = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        settingToMain.setDuration(200);
        mainSettingLayout.startAnimation(settingToMain);
        settingLayout.setVisibility(View.GONE);
        mainSettingLayout.setVisibility(View.VISIBLE);
    }

    private void closeSettingMenu() {
        mainSettingLayout.setVisibility(View.GONE);

        // Slides the settings panel in from one full width to the right over 200 ms after hiding
        // the main controls.
        TranslateAnimation mainToSetting = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        mainToSetting.setDuration(200);

        settingLayout.startAnimation(mainToSetting);
        settingLayout.setVisibility(View.VISIBLE);
    }

    private void disconnect() {
        // Order matters: the proxy is detached first, then the renderer and the client are
        // released, and the drawers last; eglBase itself is released later in onDestroy.
        remoteProxyRenderer.setTarget(null);

        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }

        if (viewerClient != null) {
            viewerClient.close();
            viewerClient = null;
        }

        drawerPool.release();
    }

    @Override
    public void handle(ResponseCameraIce res) {
        // delete tells whether the candidates are being withdrawn or added.
        setRemoteIce(res.delete, res.iceCandidates);
    }

    @Override
    public void handle(ResponseJoin res) {
        // Only the max-viewer rejection is acted on; other join results leave the screen waiting,
        // and the 10-second watchdog still applies.
        if (res.result == ResponseCode.MaxViewerExceeded.ordinal()) {
            SweetDialog dialog = new SweetDialog(this, SweetDialog.WARNING_TYPE);
            dialog.setTitleTextResId(R.string.notice_title);
            dialog.setContentTextResId(R.string.alert_max_viewer_exceeded);
            // The dialog cannot be cancelled or dismissed from outside, so confirming, which
            // finishes the activity, is the only way out.
            dialog.setCancelable(false);
            dialog.setShowCancel(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setConfirmClickListener(sweetAlertDialog -> {
                finish();
                dialog.dismiss();
            });
            dialog.show();
        }
    }

    @Override
    public void handle(ResponseCameraSdp res) {
        // The remote offer must be set before an answer can be created; the resulting answer comes
        // back through onLocalDescription.
        setRemoteSdp(res.sdp);
        if (viewerClient != null) {
            viewerClient.createAnswer();
        }
    }

    @Override
    public void handle(ResponseFunc res) {
        // Replies for other devices on the same signalling channel are ignored.
        if (res.deviceId.equals(cameraDevice.deviceId)) {
            if (res.type == FuncType.Light.ordinal()) {
                cameraDevice.light = Boolean.parseBoolean(res.value);
                refreshFlashButton();
            } else if (res.type == FuncType.Audio.ordinal()) {
                cameraDevice.audio = Boolean.parseBoolean(res.value);
                refreshAudioButton();
            } else if (res.type == FuncType.LowLight.ordinal()) {
                // value is parsed as an int; the new setting's shader index and intensity go to
                // drawerPool, which created the drawers used for rendering, and then the button
                // icon is refreshed.
                cameraDevice.lowLight = Integer.parseInt(res.value);
                LowLightInfo lowLightInfo = HelperUtil.getLowLightInfo(cameraDevice.lowLight);
                drawerPool.setShader(lowLightInfo.getShaderIndex(false));
                drawerPool.setIntensityIndex(lowLightInfo.intensity);
                refreshLowLightButton();
            } else if (res.type == FuncType.SwitchCamera.ordinal()) {
                cameraDevice.frontFace = Boolean.parseBoolean(res.value);
            } else if (res.type == FuncType.ViewerCount.ordinal()) {
                // Viewer count from the camera, shown against the fixed maximum of 5.
                updateViewerCount(Integer.parseInt(res.value), 5);
            }
        }
    }

    void refreshFlashButton() {
        lightButtonView.setImageResource(cameraDevice.light ? R.drawable.ic_baseline_flashlight_on_24 : R.drawable.ic_baseline_flashlight_off_24);
    }

    void refreshAudioButton() {
        soundButtonView.setImageResource(cameraDevice.audio ? R.drawable.ic_baseline_volume_up_24 : R.drawable.ic_baseline_volume_off_24);
    }

    void refreshLowLightButton() {

        LowLightInfo info = HelperUtil.getLowLightInfo(cameraDevice.lowLight);
        // mode 0 shows the normal icon inactive, 1 the same icon active, and 2 the auto icon
        // active; any other mode leaves the button as it was.
        if (info.mode == 0) {
            lowLightButtonView.setImageResource(R.drawable.night_mode);
            lowLightButtonView.setActivated(false);
        } else if (info.mode == 1) {
            lowLightButtonView.setImageResource(R.drawable.night_mode);
            lowLightButtonView.setActivated(true);
        } else if (info.mode == 2) {
            lowLightButtonView.setImageResource(R.drawable.night_mode_auto);
            lowLightButtonView.setActivated(true);
        }

    }

    void updateViewerCount(int count, int maxCount) {
        if (textViewerCount != null) {
            // Formats as count/max, e.g. 2 and 5 give "2/5".
            textViewerCount.setText(String.format(Locale.getDefault(), "%d/%d", count, maxCount));
        }
    }

    void setRemoteSdp(SessionDescription sdp) {
        if (sdp != null) {
            if (viewerClient != null) {
                // The type string is mapped through the org.webrtc canonical form (such as
                // "offer") to its enum before the description is applied.
                viewerClient.setRemoteDescription(new org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.fromCanonicalForm(sdp.type), sdp.description));
            }
        }
    }

    void setRemoteIce(boolean delete, ArrayList<IceCandidate> iceCandidates) {
        if (viewerClient != null) {
            if (delete) {
                // Removals are gathered into one array and passed in a single call, while
                // additions below are applied one candidate at a time.
                org.webrtc.IceCandidate[] candidates = new org.webrtc.IceCandidate[iceCandidates.size()];
                int idx = 0;

                for (IceCandidate iceCandidate : iceCandidates) {
                    org.webrtc.IceCandidate candidate = new org.webrtc.IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                    candidates[idx++] = candidate;
                }

                viewerClient.removeRemoteIceCandidates(candidates);
            } else {
                for (IceCandidate iceCandidate : iceCandidates) {
                    org.webrtc.IceCandidate remoteIceCandidate = new org.webrtc.IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                    viewerClient.addRemoteIceCandidate(remoteIceCandidate);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    void saveFrame() {
        // Used on back press: captures the next frame at full scale, stores it in the database
        // under this device id, recycles the bitmap and finishes.
        fullscreenRenderer.addFrameListener(bitmap -> {
            EXDatabaseManager.getInstance().insertImage(cameraDevice.deviceId, bitmap);
            bitmap.recycle();
            finish();
        }, 1f);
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
    }

    @Override
    public void onDestroy() {
        if (timeoutHandler != null) {
            // Clears the connection watchdog and the pending back-press finish so neither runs on
            // a destroyed activity; showToast also stops posting once the handler is null.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (progress != null) {
            progress.hide();
        }
        disconnect();

        if (signalService != null && cameraDevice != null) {
            // Tells the camera side this viewer left, only when the service is still bound.
            signalService.sendViewerClose(cameraDevice.firebaseId, cameraDevice.sessionId);
        }

        // unbindService throws IllegalArgumentException when the connection is not registered,
        // which happens when onCreate finished early before binding.
        try {
            App.getApp().unbindService(conn);
        } catch (IllegalArgumentException ignored) {

        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();

        // Released last because the renderer and ViewerClient were built on its context and are
        // released in disconnect first.
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    void showToast(String message) {
        if (timeoutHandler != null) {
            // Posts through the main-thread handler so peer-connection callbacks on other threads
            // can show a toast.
            timeoutHandler.post(() -> {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            });
        }
    }

    // peer connection callbacks
    @Override
    public void onLocalDescription(WebRtcClient client, org.webrtc.SessionDescription sdp) {
        // The local description is always sent as an answer, since this side only answers the
        // camera's offer.
        signalService.sendSdp(cameraDevice.firebaseId, cameraDevice.sessionId, sdp, "answer", 0);
    }

    @Override
    public void onIceCandidate(WebRtcClient client, org.webrtc.IceCandidate candidate) {

        // Each new local candidate is sent on its own, with delete set to false.
        signalService.sendIceInfo(cameraDevice.firebaseId, cameraDevice.sessionId, false, new org.webrtc.IceCandidate[]{candidate});
    }

    @Override
    public void onIceCandidatesRemoved(WebRtcClient client, org.webrtc.IceCandidate[] candidates) {
        // Withdrawn candidates are sent in one message with delete set to true, matching
        // setRemoteIce on the receiving side.
        signalService.sendIceInfo(cameraDevice.firebaseId, cameraDevice.sessionId, true, candidates);
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
        // Only warns; the activity stays open.
        showToast(getString(R.string.disconnected_ice));
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
        // Unlike an ICE drop, a full disconnect closes the viewer.
        showToast(getString(R.string.finish_viewer));
        finish();
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(TAG, "onPeerConnectionClosed");
    }

    @Override
    public void onPeerConnectionError(String description) {
        showToast(description);
        finish();
    }

    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        for (RTCStats stats : rtcStatsReport.getStatsMap().values()) {
            if (stats.getType().equals("local-candidate")) {
            } else if (stats.getType().equals("remote-candidate")) {
            }
        }
    }

    // events
    @Override
    public void onFirstFrameRendered() {
        // Posted to the main looper because view changes must run on the UI thread; hiding
        // progress here also disarms the 10-second watchdog.
        new Handler(Looper.getMainLooper()).post(() -> {
            progress.hide();
            // The controls fade in over 300 ms and the video over 500 ms, each starting from alpha
            // 0 after being made visible.
            hudControllView.setAlpha(0f);
            hudControllView.setVisibility(View.VISIBLE);
            hudControllView.animate()
                    .alpha(1f) // 사라질 때는 0으로
                    .setDuration(300)
                    .setListener(null);

            fullscreenRenderer.setAlpha(0f);
            fullscreenRenderer.setVisibility(View.VISIBLE);
            fullscreenRenderer.animate()
                    .alpha(1f) // 사라질 때는 0으로
                    .setDuration(500)
                    .setListener(null);
        });
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
    }

    /**
     * Load a banner ad.
     */
    private void loadBanner() {
        // The banner is created in code and replaces anything already in the container.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ad_unit_id_viewer));
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Get Ad Size
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // The container width in pixels is preferred; if it is still 0 (not laid out), the full
        // screen width is used instead.
        float adWidthPixels = adContainerView.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // The adaptive size expects dp, so pixels are divided by density: for example 1080 px at
        // density 2.75 gives 392 dp after truncation.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
