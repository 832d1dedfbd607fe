/*
 * Runs as a foreground service that owns the phone's camera and microphone. It feeds one local
 * video track to motion or object detection, still capture, recording and WebRTC viewer
 * connections, and relays signalling through a bound SignalService. createPCFactory is queued on
 * the shared executor from onCreate; it builds the EGL context, factory, source and tracks,
 * attaches the capture and detector sinks, and opens the camera, while viewer handlers add, answer
 * or drop CameraClient entries in pcList on that same executor. Camera close or error events
 * schedule reopen attempts with a growing delay until a first frame arrives. Preference changes,
 * whether made locally or written by remote requests in handle(ResponseReqFunc), are applied in
 * onSharedPreferenceChanged and echoed to peers; motion events drive throttled push images and
 * fixed-length recordings, and onDestroy queues the full teardown in closeInternal.
 */
package com.galdarix.scamera.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.galdarix.scamera.App;
import com.galdarix.scamera.BaseHandlerService;
import com.galdarix.scamera.LoginActivity;
import com.galdarix.scamera.R;
import com.galdarix.scamera.database.EXDatabaseManager;
import com.galdarix.scamera.media.AudioChannel;
import com.galdarix.scamera.media.FileUploader;
import com.galdarix.scamera.media.ICloudService;
import com.galdarix.scamera.media.MediaRecorderController;
import com.galdarix.scamera.model.FuncType;
import com.galdarix.scamera.model.RoleMode;
import com.galdarix.scamera.motion.FrameListener;
import com.galdarix.scamera.motion.MotionDetectionController;
import com.galdarix.scamera.motion.PhoneInMotionListener;
import com.galdarix.scamera.motion.detection.SensorsManager;
import com.galdarix.scamera.network.ServerHelper;
import com.galdarix.scamera.protocol.FCMProtocol;
import com.galdarix.scamera.protocol.RequestUploadCompleted;
import com.galdarix.scamera.protocol.ResponseCameraIce;
import com.galdarix.scamera.protocol.ResponseCameraInfo;
import com.galdarix.scamera.protocol.ResponseCameraSdp;
import com.galdarix.scamera.protocol.ResponseCameraStop;
import com.galdarix.scamera.protocol.ResponseChangeQuality;
import com.galdarix.scamera.protocol.ResponseCode;
import com.galdarix.scamera.protocol.ResponseLoginDevice;
import com.galdarix.scamera.protocol.ResponseNotifyFunc;
import com.galdarix.scamera.protocol.ResponseReqFunc;
import com.galdarix.scamera.protocol.ResponseViewerClose;
import com.galdarix.scamera.ui.view.OverlayView;
import com.galdarix.scamera.util.CaptureImageController;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.DeviceUtil;
import com.galdarix.scamera.util.HelperUtil;
import com.galdarix.scamera.util.LowLightInfo;
import com.galdarix.scamera.util.NavigationHelper;
import com.galdarix.scamera.webrtc.CameraClient;
import com.galdarix.scamera.webrtc.CaptureQualityController;
import com.galdarix.scamera.webrtc.CustomDrawer;
import com.galdarix.scamera.webrtc.ExDrawerPool;
import com.galdarix.scamera.webrtc.PCFactory;
import com.galdarix.scamera.webrtc.TMotionDetectionController;
import com.galdarix.scamera.webrtc.WebRtcClient;
import com.galdarix.scamera.webrtc.camera.Camera2Enumerator;
import com.galdarix.scamera.webrtc.camera.CameraCapturer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements peer connection, preference, stats, frame, camera event and phone-motion callbacks,
 * so this one object receives every event that drives the capture pipeline; decoded protocol
 * responses arrive through the handle overloads further down.
 */
public class CameraService extends BaseHandlerService implements
        WebRtcClient.PeerConnectionEvents, SharedPreferences.OnSharedPreferenceChangeListener,
        RTCStatsCollectorCallback,
        FrameListener, CameraVideoCapturer.CameraEventsHandler, PhoneInMotionListener {

    /**
     * Ids given to the local video and audio tracks when createPCFactory creates them from the
     * factory.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * Notification id shared by startForeground, the extra notify call in onCreate and the cancel
     * in onDestroy, so all three address the same status bar entry.
     */
    static int notiId = 999;

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Ten seconds, handed to the classic detector's setStartDelayTime after the first camera
     * frame, after a zoom change and after a flash light change.
     */
    final long MOTION_DETECT_START_DELAY_TIME = 10 * 1000L;
    final long MOTION_DETECT_NOTI_INTERVAL_TIME = 5 * 1000L;

    /**
     * One shared single-thread executor runs all WebRTC setup, pcList changes and preference
     * reactions in order, one at a time, so pcList needs no lock as long as it is only changed
     * from tasks posted here; it copies on write, so the detector thread can read it meanwhile.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    // local viedo track
    private VideoTrack localVideoTrack;

    // local Audio track
    private AudioTrack localAudioTrack;

    // handler to write media file
    private MediaRecorderController mediaRecorderController;

    // get frame from local video renderer
    private MotionDetectionController motionDetectionController;
    // get frame from local video renderer
    private TMotionDetectionController tMotionDetectionController;

    // get frame from local video renderer
    private CaptureImageController captureImageController;

    // video frame source and video capture
    private VideoSource videoSource;
    /**
     * Created lazily by openCamera on the first open and reused for later opens; closeInternal
     * stops, disposes and nulls it.
     */
    protected VideoCapturer videoCapturer;

    private PCFactory pcFactory;
    // peer connections
    private List<CameraClient> pcList = new CopyOnWriteArrayList<>();

    /**
     * EGL context created in createPCFactory and released last in closeInternal;
     * setCameraServiceListener treats a non-null value as proof that setup has finished.
     */
    private EglBase rootEglBase;
    private SurfaceTextureHelper surfaceTextureHelper;

    // use low light
    private ExDrawerPool drawerPool = new ExDrawerPool();


    /**
     * Set by openCamera before capture starts so a second call does nothing, cleared by camera
     * close and error events, and set again when the first frame arrives.
     */
    private boolean cameraOpened;
    private Handler cameraOpenHandler;
    // wait time to opencamera
    final long defaultDelayTime = 500L;
    /**
     * Delay before the next reopen attempt; each scheduled attempt adds one second, capped at
     * maxDelayTime, and the first frame resets it to 500 ms. Example: starting from 500 ms the
     * retries wait 1.5 s, 2.5 s, 3.5 s and so on up to 10 s.
     */
    private long delayTime = defaultDelayTime;
    private long maxDelayTime = 10000L;
    /**
     * True while a camOpen run is posted on cameraOpenHandler, so a burst of close and error
     * events schedules one retry instead of several.
     */
    private AtomicBoolean tryCameraOpen = new AtomicBoolean(false);

    // use cloud upload
    private ICloudService cloudUploader = new FileUploader();

    /**
     * Binding completes asynchronously, so signalService is null until onServiceConnected runs and
     * again after a disconnect; callers such as onSharedPreferenceChanged and sendBatteryInfo
     * check it before sending.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've binded to LocalService, cast the IBinder and get LocalService instance.
            SignalService.LocalBinder binder = (SignalService.LocalBinder) service;
            signalService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            signalService = null;
        }
    };

    // google firebase service for signal
    private SignalService signalService;

    // media player to play siren
    private MediaPlayer mediaPlayer;
    /**
     * Main-thread handler that holds only the one-minute siren stop timer, so clearing it cancels
     * that timer alone.
     */
    private Handler sirenHandler;

    // frame output listener
    private ICameraService listener;


    // for capture setting value
    private int level;
    private MediaConstraints audioConstraints;
    private AudioSource audioSource;

    /**
     * Returns whichever detector exists so an overlay can draw its results; the AI detector is
     * checked first, and null means updateDetectionController has not created one yet.
     */
    public OverlayView.DrawCallback getDrawCallback() {

        if( tMotionDetectionController != null) {
            return tMotionDetectionController;
        }

        if( motionDetectionController == null ) {
            return null;
        }

        return motionDetectionController;
    }

    @Override
    public void onLocalDescription(WebRtcClient client, SessionDescription sessionDescription) {
        // Offers go to the viewer whose camera-info request made the client; nothing is sent
        // without its id.
        CameraClient camera = (CameraClient) client;
        if (!TextUtils.isEmpty(camera.getTargetFirebaseId())) {
            signalService.sendSdp(camera.getTargetFirebaseId(), camera.getTargetSessionId(), sessionDescription, "offer", level);
        }
    }

    @Override
    public void onIceCandidate(WebRtcClient client, IceCandidate iceCandidate) {
        // Each local candidate goes out at once as a one-element array to the viewer tied to this
        // client; the flag is false here and true in onIceCandidatesRemoved, matching the delete
        // flag that handle(ResponseCameraIce) reads from viewers.
        CameraClient camera = (CameraClient) client;
        signalService.sendIceInfo(camera.getTargetFirebaseId(), camera.getTargetSessionId(), false, new IceCandidate[]{iceCandidate});
    }

    @Override
    public void onIceCandidatesRemoved(WebRtcClient client, IceCandidate[] iceCandidates) {
        CameraClient camera = (CameraClient) client;
        signalService.sendIceInfo(camera.getTargetFirebaseId(), camera.getTargetSessionId(), true, iceCandidates);
    }

    /**
     * The callback does not say which client closed, so the executor task scans pcList and drops
     * every client whose state is CLOSED; the copy-on-write iterator walks a snapshot, so removing
     * inside the loop does not disturb it.
     */
    @Override
    public void onPeerConnectionClosed() {
        executor.execute(() -> {
            boolean removed = false;
            Iterator<CameraClient> iterator = pcList.iterator();
            while (iterator.hasNext()) {
                CameraClient camera = iterator.next();
                PeerConnection.PeerConnectionState state = camera.connectionState();
                if (state == PeerConnection.PeerConnectionState.CLOSED) {
                    pcList.remove(camera);
                    removed = true;
                }
            }
            // The viewer count is re-sent only when the scan actually removed a client.
            if (removed) {
                broadcastViewerCount();
            }
        });
    }

    /**
     * Wider sweep than onPeerConnectionClosed: clients in DISCONNECTED or FAILED state are closed
     * as well as removed, so a viewer that drops off frees its slot toward the limit of five.
     */
    @Override
    public void onDisconnected() {
        executor.execute(() -> {
            boolean removed = false;
            Iterator<CameraClient> iterator = pcList.iterator();
            while (iterator.hasNext()) {
                CameraClient camera = iterator.next();
                PeerConnection.PeerConnectionState state = camera.connectionState();
                if (state == PeerConnection.PeerConnectionState.DISCONNECTED 
                        || state == PeerConnection.PeerConnectionState.FAILED
                        || state == PeerConnection.PeerConnectionState.CLOSED) {
                    camera.closeInternal();
                    pcList.remove(camera);
                    removed = true;
                }
            }
            if (removed) {
                broadcastViewerCount();
            }
        });
    }

    /**
     * Runs on whatever thread wrote the preference but defers the work to the executor, so it is
     * ordered after createPCFactory and any pending pcList change. Each branch applies the new
     * value locally, and where a peer-visible setting changed it is echoed through sendFuncValue.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Const.DEBUG)
            Log.d(TAG, "onSharedPreferenceChanged: " + key);

        executor.execute(() -> {
            // The resource string sits on the left of equals, so a null key matches no branch and
            // the task does nothing.
            if (getString(R.string.face_key).equals(key)) {
                // changing front/back camera
                boolean isFront = HelperUtil.getPrefernceToBoolean(R.string.face_key,
                        R.string.default_face_key);
                
                Log.d(TAG, "Camera face preference changed to: " + isFront);
                
                // The capturer exists only after openCamera has run with the permission granted,
                // so a change before then is only logged; createCameraCapturer reads the same
                // preference when the capturer is finally built.
                if (videoCapturer == null) {
                    Log.w(TAG, "videoCapturer is null. Cannot switch camera.");
                    return;
                }
                
                if (!(videoCapturer instanceof CameraVideoCapturer)) {
                    Log.w(TAG, "videoCapturer is not an instance of CameraVideoCapturer. Cannot switch camera.");
                    return;
                }
                
                // Device names come from createCameraCapturer; until it runs they keep their
                // defaults of "1" for front and "0" for back.
                String targetCamera = isFront ? frontFacingCamera : backFacingCamera;
                Log.d(TAG, "Switching camera to: " + targetCamera + " (front: " + isFront + ")");
                
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFront) {
                        Log.d(TAG, "Camera switch successful. New state front: " + isFront);
                    }

                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        Log.e(TAG, "Camera switch error: " + errorDescription);
                    }
                }, targetCamera);

                // 카메라를 경우 0배율로
                HelperUtil.setZoomFactor(0f);
                
                // Notify remote peers
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.SwitchCamera, Boolean.toString(isFront));
                }
                return;

            } else if (getString(R.string.audio_key).equals(key)) {
                // A missing key counts as enabled, the same default createPCFactory uses when it
                // first enables the track.
                boolean isEnableAudio = sharedPreferences.getBoolean(key, true);
                localAudioTrack.setEnabled(isEnableAudio);
                // notify remote peers.
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.Audio, Boolean.toString(isEnableAudio));
                }
            } else if (getString(R.string.low_light_key).equals(key)
                    || getString(R.string.low_light_mode_key).equals(key)
                    || getString(R.string.low_light_auto_value_key).equals(key)) {
                // All three low-light keys feed one LowLightInfo: getShaderIndex(true) picks the
                // shader and intensity sets its strength in the drawer pool, and peers receive the
                // info packed into one integer by convertLowLightInfo.
                LowLightInfo info = HelperUtil.getDeviceLowLight();
                drawerPool.setShader(info.getShaderIndex(true));
                drawerPool.setIntensityIndex(info.intensity);
                // notify remote peers.
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.LowLight, Integer.toString(HelperUtil.convertLowLightInfo(info)));
                }
            } else if (getString(R.string.quality_key).equals(key)) {
                // changing capture quality, restart capture.
                level = Integer.parseInt(sharedPreferences.getString(key,
                        this.context.getResources().getString(R.string.quality_default)));
                CaptureQualityController.QualityData data = CaptureQualityController.calcCaptureData(level);
                if (videoCapturer != null
                        && videoSource != null) {

                    try {
                        // Capture is stopped and restarted so the camera delivers the new size and
                        // frame rate; adaptOutputFormat then scales what the source emits, and
                        // each listed viewer's sender bitrate is capped at the new maxBitrate.
                        videoCapturer.stopCapture();
                        videoCapturer.startCapture(data.width, data.height, data.framerate);
                        videoSource.adaptOutputFormat(data.width, data.height, data.framerate);

                        // change previous peer connection bitrate.
                        for (CameraClient client : pcList) {
                            if (client != null) {
                                client.setVideoMaxBitrate(data.maxBitrate);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if (getString(R.string.sensitivity_key).equals(key)) {
                // Only the classic detector takes a sensitivity, so in AI mode the value is just
                // stored and sent to peers.
                int newSensitivity = Integer.parseInt(sharedPreferences.getString(key,
                    this.context.getResources().getString(R.string.default_sensitivity_key)));
                
                if (motionDetectionController != null) {
                    motionDetectionController.setSensitivity(newSensitivity);
                }
                
                // notify remote peers about sensitivity change
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.Sensitivity, Integer.toString(newSensitivity));
                }
            } else if (getString(R.string.camera_move_detect_key).equals(key)) {
                // camera move detect mode changed

                boolean isCameraMoveDetect = sharedPreferences.getBoolean(key,true);
                if (motionDetectionController != null) {
                    motionDetectionController.setEnable(isCameraMoveDetect);
                }

                // notify remote peers.
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.MoveDetect, Boolean.toString(isCameraMoveDetect));
                }
            } else if (getString(R.string.detect_noti_key).equals(key)) {
                // detect noti mode changed
                boolean isDetectNoti = sharedPreferences.getBoolean(key,true);
                // notify remote peers.
                if (signalService != null) {
                    signalService.sendFuncValue(FuncType.Notify, Boolean.toString(isDetectNoti));
                }
            } else if (getString(R.string.phone_in_motion_key).equals(key)) {
                // phone in motion detect mode changed

                boolean isPhoneInMotionDetect = sharedPreferences.getBoolean(key, true);
                if (motionDetectionController != null) {
                    motionDetectionController.setPhoneInMotion(isPhoneInMotionDetect);
                }

                if (sensorsMgr != null) {
                    sensorsMgr.setAccelerometerEnabled(isPhoneInMotionDetect);
                }
            } else if (getString(R.string.detect_targets_key).equals(key)
                    || getString(R.string.detect_mode_key).equals(key)) {
                // A change of target set or detection mode rebuilds or reconfigures the active
                // detector from the current preferences.
                updateDetectionController();

            } else if (getString(R.string.detection_area_key).equals(key)) {
                // Whichever detector currently exists reloads the stored area;
                // updateDetectionController nulls the other one whenever it switches.
                if (tMotionDetectionController != null) {
                    tMotionDetectionController.reloadDetectionArea(this.context);
                }
                if (motionDetectionController != null) {
                    motionDetectionController.reloadDetectionArea();
                }
            }
        });
    }

    /**
     * Chooses the detector from the detect-mode preference: "ai" selects
     * TMotionDetectionController and any other value the classic MotionDetectionController. The
     * detector not chosen is unplugged from the track, released and nulled; the chosen one is
     * created on first use, attached as a sink and configured from preferences. Called from
     * createPCFactory and from preference changes, both on the executor.
     */
    private void updateDetectionController() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        boolean isDetectAI = "ai".equals(sharedPreferences.getString(getString(R.string.detect_mode_key),
                getString(R.string.detect_mode_default)));

        if (!isDetectAI) {
            if (tMotionDetectionController != null) {
                if (localVideoTrack != null) {
                    localVideoTrack.removeSink(tMotionDetectionController);
                }
                tMotionDetectionController.relese();
                tMotionDetectionController = null;
            }

            // Motion Detection mode
            if (motionDetectionController == null) {
                motionDetectionController = new MotionDetectionController(drawerPool.create(HelperUtil.getDeviceLowLight()));
                motionDetectionController.setDebug(false);
                motionDetectionController.setFrameListener(this);
            }
            if (localVideoTrack != null) {
                // Removing before adding means repeated calls for the same mode leave the detector
                // attached once.
                localVideoTrack.removeSink(motionDetectionController);
                localVideoTrack.addSink(motionDetectionController);
            }

            // Settings are reapplied from preferences on every call, so a freshly created detector
            // starts with the stored values rather than its own defaults.
            boolean isCameraMoveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true);
            motionDetectionController.setEnable(isCameraMoveDetect);

            int sensitivity = HelperUtil.getPrefernceToInt(R.string.sensitivity_key, R.string.default_sensitivity_key);
            motionDetectionController.setSensitivity(sensitivity);

            boolean isPhoneInMotionDetect = HelperUtil.getSwitchPrefernceValue(R.string.phone_in_motion_key, true);
            motionDetectionController.setPhoneInMotion(isPhoneInMotionDetect);

        } else {
            if (motionDetectionController != null) {
                if (localVideoTrack != null) {
                    localVideoTrack.removeSink(motionDetectionController);
                }

                motionDetectionController.release();
                motionDetectionController = null;
            }
            if (tMotionDetectionController == null) {
                tMotionDetectionController = new TMotionDetectionController();
                tMotionDetectionController.init(this.context,false);
                tMotionDetectionController.setFrameListener(this);
            }
            if (localVideoTrack != null) {
                localVideoTrack.removeSink(tMotionDetectionController);
                localVideoTrack.addSink(tMotionDetectionController);
            }

            // The default target set holds only "person"; a ClassCastException, thrown when the
            // value stored under that key is not a string set, falls back to the same default.
            Set<String> defaultDetectTargets = new HashSet<>();
            defaultDetectTargets.add("person");
            Set<String> detectTargetKinds;
            try {
                detectTargetKinds = sharedPreferences.getStringSet(getString(R.string.detect_targets_key),
                        defaultDetectTargets);
            } catch (ClassCastException e) {
                detectTargetKinds = defaultDetectTargets;
            }
            tMotionDetectionController.setDetectTargets(detectTargetKinds);
        }

        // After the mode choice, a classic detector with move detection turned off is unplugged
        // from the track again, so it receives no frames until this method next runs with the
        // switch on.
        boolean isCameraMoveDetect = HelperUtil.getSwitchPrefernceValue(R.string.camera_move_detect_key, true);
        if (!isCameraMoveDetect) {
            if (!isDetectAI) {
                if (localVideoTrack != null) {
                    if (motionDetectionController != null) {
                        localVideoTrack.removeSink(motionDetectionController);
                    }
                }
            }
        }
    }

    /**
     * With no viewer connecting or connected, at most one push image goes out per 60 seconds;
     * lastPushTimeMs starts at 0, so the first qualifying detection after start always passes.
     */
    private static final long PUSH_THROTTLE_MS = 60000;
    private long lastPushTimeMs = 0;
    private static final long RECORDING_THROTTLE_MS = 5000L;
    private long lastOnMotionDetectedTimeMs = 0;
    /**
     * Forwards each detector frame callback to the bound listener, if one is set.
     */
    @Override
    public void onPostFrame() {
        if (listener != null) {
            listener.onPostFrame();
        }
    }

    /**
     * Reads the stored facing preference rather than asking the capturer; capture requests pass it
     * along with each frame listener.
     */
    public boolean isFrontFacingCamera() {
        return HelperUtil.getPrefernceToBoolean(R.string.face_key, R.string.default_face_key);
    }

    /**
     * Called by a detector on each detection. After a one-second debounce it always broadcasts a
     * motion notice; then, only with no viewer connecting or connected, it captures one frame for
     * a push at most every 60 seconds, and when local saving or cloud upload is enabled it starts
     * a recording segment unless one is already running.
     */
    @Override
    public void onMotionDetected() {
        long now = System.currentTimeMillis();
        // Debounce onMotionDetected to avoid multiple triggers in a short period (e.g. 1 second)
        if (now - lastOnMotionDetectedTimeMs < 1000) return;
        // Only accepted detections move the timestamp, so the window counts from the last accepted
        // one. Example: after an accepted event at 0 ms, one at 400 ms is dropped and one at 1200
        // ms proceeds.
        lastOnMotionDetectedTimeMs = now;

        Log.d("CameraService", "onMotionDetected called. isPeerConnected: " + isPeerConnected());
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NOTIFY_MOTIONDETECTED, "");

        // 1. Image/Push Throttling (60s)
        if (!isPeerConnected()) {
            // Example: after a push at t = 0 s, a detection at t = 45 s is throttled and logs 15 s
            // remaining, while one at t = 61 s captures again.
            if (now - lastPushTimeMs > PUSH_THROTTLE_MS) {
                lastPushTimeMs = now;
                Log.d("CameraService", "Push throttle passed. Capturing frame for push...");
                // The capture controller hands the next frame to this listener as a bitmap. In
                // Drive mode the WebP bytes are uploaded first and the server learns the file path
                // only if notifications are on; otherwise the bytes go straight to the server,
                // again only with notifications on.
                captureImageController.setFrameListener(bitmap -> {
                    Log.d("CameraService", "Push image captured. Uploading...");
                    if (HelperUtil.useGoogleDrive()) {
                        cloudUploader.uploadFile(HelperUtil.getOutputMediaFileName(1), getFileDataFromBitmap(bitmap), 1)
                                .addOnSuccessListener(filePath -> {
                                    if (HelperUtil.getSwitchPrefernceValue(R.string.detect_noti_key, true)) {
                                        RequestUploadCompleted req = new RequestUploadCompleted();
                                        req.deviceId = DeviceUtil.getDeviceId();
                                        req.filePath = filePath;
                                        ServerHelper.getInstance().call("push/upload-completed-data", req);
                                    }
                                });
                    } else {
                        if (HelperUtil.getSwitchPrefernceValue(R.string.detect_noti_key, true)) {
                            ServerHelper.getInstance().uploadImageDataOnly(getFileDataFromBitmap(bitmap));
                        }
                    }
                    // The bitmap is recycled right after encoding because both upload paths
                    // receive the encoded byte array rather than the bitmap.
                    bitmap.recycle();
                }, isFrontFacingCamera());
            } else {
                Log.d("CameraService", "Push throttled. Remaining: " + (PUSH_THROTTLE_MS - (now - lastPushTimeMs)) / 1000 + "s");
            }
        }

        // 2. Video Recording Management (32s)
        boolean isEnableLocal = HelperUtil.getSwitchPrefernceValue(R.string.save_video_key, false);
        boolean isEnableCloud = HelperUtil.useGoogleDrive();
        
        // A segment starts only when none is running, so detections during a segment do not extend
        // it; the stop is timed from the start by Const.REC_TIME_MS.
        if (isEnableLocal || isEnableCloud) {
            if (!mediaRecorderController.isRecording()) {
                Log.d("CameraService", "Starting new 32s recording segment...");
                // With a viewer connected the recording takes the INPUT audio channel, otherwise
                // AUDIO_RECORD.
                if (isPeerConnected()) {
                    mediaRecorderController.startRecordingToFile(true, localVideoTrack, AudioChannel.INPUT);
                } else {
                    mediaRecorderController.startRecordingToFile(true, localVideoTrack, AudioChannel.AUDIO_RECORD);
                }
                
                // Pending callbacks are cleared first so only one stop timer exists per segment.
                recordingHandler.removeCallbacksAndMessages(null);
                recordingHandler.postDelayed(() -> {
                    Log.d("CameraService", "32s recording segment finished. Stopping...");
                    mediaRecorderController.stopRecording();
                }, Const.REC_TIME_MS);
            }
        }
    }


    /**
     * Encodes the bitmap as WebP at quality 80 into memory and returns the bytes; the bitmap is
     * left for the caller to recycle.
     */
    public byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Marks the camera as closed in the field, in the HelperUtil flag and to peers, then schedules
     * a reopen attempt; onCameraClosed does the same.
     */
    @Override
    public void onCameraError(String errorDescription) {
        cameraOpened = false;
        HelperUtil.setCamOpened(cameraOpened);
        if (signalService != null) {
            signalService.sendCameraOpen(cameraOpened);
        }
        tryCameraOpenDelay();
    }

    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraFreezed(String errorDescription) {

    }

    @Override
    public void onCameraOpening(String cameraName) {

    }

    /**
     * The first frame is what confirms the camera really opened: it resets the retry delay to 500
     * ms, cancels any pending reopen, clears the pending flag, re-arms the detector start delay
     * and reports the camera as open.
     */
    @Override
    public void onFirstFrameAvailable() {
        delayTime = defaultDelayTime;
        HelperUtil.setCamOpened(true);
        if (signalService != null) {
            signalService.sendCameraOpen(true);
        }
        if (motionDetectionController != null) {
            motionDetectionController.setStartDelayTime(MOTION_DETECT_START_DELAY_TIME);
        }

        cameraOpenHandler.removeCallbacksAndMessages(null);
        tryCameraOpen.set(false);
        cameraOpened = true;
    }

    @Override
    public void onCameraClosed() {
        cameraOpened = false;
        HelperUtil.setCamOpened(cameraOpened);
        if (signalService != null) {
            signalService.sendCameraOpen(cameraOpened);
        }
        tryCameraOpenDelay();
    }

    /**
     * Posts one camOpen run on the main thread; while a run is pending further calls are ignored,
     * and each posted attempt lengthens delayTime by one second up to maxDelayTime.
     */
    void tryCameraOpenDelay() {
        if (!tryCameraOpen.get()) {
            tryCameraOpen.set(true);
            delayTime = Math.min(delayTime + 1000, maxDelayTime);
            cameraOpenHandler.postDelayed(camOpen, delayTime);
        }
    }

    /**
     * Clears the pending flag first so it can reschedule itself. It opens the camera directly only
     * when the camera activity is visible and the screen is interactive; otherwise it brings up
     * the camera activity if wake-up is allowed or the screen is on, and with the screen off and
     * no wake-up it schedules another attempt.
     */
    Runnable camOpen = new Runnable() {
        @Override
        public void run() {
            tryCameraOpen.set(false);

            boolean isInteractive = false;
            // A failed PowerManager lookup leaves isInteractive false, which leads to the activity
            // or a later retry rather than a direct open.
            try {
                PowerManager pm = (PowerManager) App.getApp().getSystemService(Context.POWER_SERVICE);
                isInteractive = pm.isInteractive();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (App.isCameraActivityVisible() && isInteractive) {
                openCamera();
            } else if (HelperUtil.ableWakeup()) {
                // open camera activity
                NavigationHelper.openCameraActivity(context);
            } else {
                if (isInteractive) {
                    NavigationHelper.openCameraActivity(context);
                } else {
                    tryCameraOpenDelay();
                }
            }
        }

    };

    /**
     * Phone movement is only broadcast as a notice; it does not capture, push or record.
     */
    @Override
    public void onPhoneInMotion() {
        FCMProtocol.borodcastMessage(FCMProtocol.ACTION_NOTIFY_PHONEINMOTION, "");
    }

    /**
     * Stores darkness in the automatic low-light preference; the registered listener then fires
     * onSharedPreferenceChanged, which retunes the drawers and informs peers.
     */
    @Override
    public void onLightChanged(boolean isDark) {
        HelperUtil.setPrefernceToBoolean(R.string.low_light_auto_value_key, isDark);
    }

    // ServiceState. (getExtra)
    ServiceState state;

    // For notification
    NotificationManager notiManager;
    Context context;

    private final IBinder binder = new LocalBinder();

    /**
     * In-process binder: clients in the same process call getService to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public CameraService getService() {
            return CameraService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    private Handler recordingHandler; // ✅ 녹화를 위한 별도 핸들러

    
    /**
     * Order matters here: handlers exist before anything posts to them, foreground state starts
     * before the camera is used, the preference listener is registered before setup is queued, and
     * captureImageController is built before createPCFactory is queued so that setup can attach it
     * as a sink.
     */
    @Override
    public void onCreate() {
        if (Const.DEBUG)
            Log.d(TAG, "onCreate()");

        super.onCreate();

        context = getApplicationContext();
        cameraOpenHandler = new Handler(Looper.getMainLooper());
        sirenHandler = new Handler(Looper.getMainLooper());
        recordingHandler = new Handler(Looper.getMainLooper());
        batteryUpdateHandler = new Handler(Looper.getMainLooper());

        // Battery level is reported every five minutes and also at once on power connect or
        // disconnect through the receiver below.
        batteryUpdateHandler.postDelayed(this::sendBatteryInfo, 5 * 60 * 1000);
        batteryStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent batteryStatus) {
                batteryStatus.getExtras();
                sendBatteryInfo();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        registerReceiver(batteryStatusReceiver, filter);


        notiManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Intent for notification
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the notification opens LoginActivity in a new task; the immutable flag lets the
        // PendingIntent be created on newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        // foreground service must have notification
        // It need to intent for go to mainpage and notification for status bar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "one-channel";
            String CHANNEL_NAME = "CCCamera";
            String CHANNEL_DESCRIPTION = "CCCamera Running";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            mChannel.setDescription(CHANNEL_DESCRIPTION);
            notiManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"one-channel");
        builder.setOngoing(true);

        builder.setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle("CCCamera")
                .setContentText("CCCamera Running")
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notification = builder.build();
        // From Android 13 the service states camera and microphone foreground types when it
        // starts, since it captures both in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startForeground(notiId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(notiId, notification);
        }
        notiManager.notify(notiId, notification);

        // SensorsManager receives this service as context and listener; the accelerometer follows
        // the phone-in-motion switch from the start.
        sensorsMgr = new SensorsManager();
        sensorsMgr.onStart(this, this);
        boolean isPhoneInMotionDetect = HelperUtil.getSwitchPrefernceValue(R.string.phone_in_motion_key, true);
        sensorsMgr.setAccelerometerEnabled(isPhoneInMotionDetect);


        PreferenceManager
                .getDefaultSharedPreferences(App.getApp().getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        captureImageController = new CaptureImageController(drawerPool.create(HelperUtil.getDeviceLowLight()));

        // WebRTC setup runs on the executor, so onCreate returns before the factory, tracks and
        // camera exist; callers learn of readiness through the listener's onReady.
        executor.execute(() -> {
            createPCFactory();
        });

        HelperUtil.setCamOpened(false);

        // bind SignalService
        Intent signalingServiceIntent = new Intent(App.getApp().getApplicationContext(), SignalService.class);
        // Binding is asynchronous, so signalService stays null for a while after onCreate returns.
        App.getApp().bindService(signalingServiceIntent, conn, Context.BIND_AUTO_CREATE);


        if (HelperUtil.useGoogleDrive()) {
            cloudUploader.signIn();
        }
    }

    public EglBase getRootEglbase() {
        return this.rootEglBase;
    }

    /**
     * Each caller gets its own drawer from the pool, built with the current low-light setting, and
     * returns it through releaseDrawer.
     */
    public CustomDrawer createDrawer() {
        return drawerPool.create(HelperUtil.getDeviceLowLight());
    }

    public void releaseDrawer(CustomDrawer customDrawer) {
        if (customDrawer != null) {
            drawerPool.release(customDrawer);
        }
    }


    /**
     * Needs the CAMERA permission and the videoSource made by createPCFactory; without either, or
     * while cameraOpened is set, it does nothing. cameraOpened is set before capture starts so
     * reentry is blocked even if no frame ever arrives, until a close or error event clears it.
     * Capture uses the size and frame rate of the current level, and zoom is reset to zero.
     */
    public void openCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Cannot open camera without CAMERA permission");
            return;
        }
        
        if (!cameraOpened && videoSource != null) {
            cameraOpened = true;
            HelperUtil.setZoomFactor(0f);
            CaptureQualityController.QualityData data = CaptureQualityController.calcCaptureData(level);
            
            if (videoCapturer == null)
                videoCapturer = createVideoCapturer();

            videoCapturer.initialize(surfaceTextureHelper, this.context, videoSource.getCapturerObserver());
            videoCapturer.startCapture(data.width, data.height, data.framerate);
        }
    }

    /**
     * Runs once on the executor from onCreate and builds in dependency order: the EGL context, the
     * factory, the capture thread helper, the video source scaled to the current level, the video
     * track and recorder, the capture and detector sinks, the audio track, then opens the camera
     * and tells any listener it is ready.
     */
    void createPCFactory() {
        level = HelperUtil.getPrefernceToInt(R.string.quality_key, R.string.quality_default);

        audioConstraints = new MediaConstraints();

        rootEglBase = EglBase.create();


        pcFactory = new PCFactory();
        PeerConnectionFactory factory = pcFactory.createFactory(rootEglBase);

        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());

        CaptureQualityController.QualityData calcData = CaptureQualityController.calcCaptureData(level);
        videoSource = factory.createVideoSource(false);
        videoSource.adaptOutputFormat(calcData.width, calcData.height, calcData.framerate);

        localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
        localVideoTrack.setEnabled(true);
        mediaRecorderController = new MediaRecorderController(rootEglBase.getEglBaseContext(), pcFactory.getAdm(), pcFactory.getAudioSamplesInterceptor(), drawerPool.create(HelperUtil.getDeviceLowLight()));

        if (captureImageController != null) {
            localVideoTrack.addSink(captureImageController);
        }
        // Must come after the track is created, because updateDetectionController attaches its
        // detector to localVideoTrack only when the track exists.
        updateDetectionController();

        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(HelperUtil.getSwitchPrefernceValue(R.string.audio_key,true));

        openCamera();

        // This runs on the executor thread, so the listener is called off the main thread.
        if (listener != null)
            listener.onReady();
    }

    /**
     * Saves the next captured frame as last_frame.jpg in the cache directory at JPEG quality 90,
     * then posts callback on the main thread whether the write succeeded or not; with no capture
     * controller the callback runs at once on the caller's thread.
     */
    public void captureToCache(Runnable callback) {
        if (captureImageController != null) {
            captureImageController.setFrameListener(bitmap -> {
                try {
                    File file = new File(getCacheDir(), "last_frame.jpg");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    }
                    bitmap.recycle();
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(callback);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap.recycle();
                    if (callback != null) {
                        new Handler(Looper.getMainLooper()).post(callback);
                    }
                }
            }, isFrontFacingCamera());
        } else {
            if (callback != null) callback.run();
        }
    }

    /**
     * Covers both orders of events: if setup has already built rootEglBase, onReady fires now;
     * otherwise createPCFactory fires it when it finishes.
     */
    public void setCameraServiceListener(ICameraService listener) {
        this.listener = listener;
        if (rootEglBase != null && listener != null)
            listener.onReady();
    }

    /**
     * Posted to the executor so the sink is added only after createPCFactory has made
     * localVideoTrack; removeLocalRenderer follows the same order.
     */
    public void addLocalRenderer(VideoSink sink) {
        executor.execute(() -> {
            localVideoTrack.addSink(sink);
        });
    }

    public void removeLocalRenderer(VideoSink sink) {
        executor.execute(() -> {
            localVideoTrack.removeSink(sink);
        });
    }

    /**
     * Only a CameraCapturer supports zoom, so other capturers skip the request entirely,
     * notifications included. The value is stored for later reads, echoed to peers, and the
     * detector start delay is re-armed as after the first frame.
     */
    public void setZoom(float value) {
        if (videoCapturer instanceof CameraCapturer) {
            ((CameraCapturer) videoCapturer).setZoom(value);
            HelperUtil.setZoomFactor(value);

            // notify remote peers.
            if (signalService != null) {
                signalService.sendFuncValue(FuncType.Zoom, Float.toString(value));
            }

            if (motionDetectionController != null) {
                motionDetectionController.setStartDelayTime(MOTION_DETECT_START_DELAY_TIME);
            }
        }
    }

    /**
     * Same path as setZoom for the flash light: applied only on a CameraCapturer, echoed to peers,
     * with the detector start delay re-armed.
     */
    public void setLight(boolean isLight) {
        if (videoCapturer instanceof CameraCapturer) {
            ((CameraCapturer) videoCapturer).setFlashLight(isLight);

            // notify remote peers.
            if (signalService != null) {
                signalService.sendFuncValue(FuncType.Light, Boolean.toString(isLight));
            }

            if (motionDetectionController != null) {
                motionDetectionController.setStartDelayTime(MOTION_DETECT_START_DELAY_TIME);
            }
        }
    }

    /**
     * Writes the preference only; the capture restart and bitrate change happen in
     * onSharedPreferenceChanged.
     */
    public void changeQualityLevel(int level) {
        HelperUtil.setPrefernce(R.string.quality_key, level);
    }


    /**
     * An intent carrying a ServiceState extra returns START_NOT_STICKY, and OpenCamera queues
     * openCamera on the executor so it runs after setup. Extras of any other kind also return
     * START_NOT_STICKY, while a null intent or one without extras falls back to the base class
     * result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Object serviceState = intent.getExtras().get("SERVICE_STATE");
            if (serviceState instanceof ServiceState) {
                state = (ServiceState) serviceState;
                if (state == ServiceState.OpenCamera) {
                    executor.execute(this::openCamera);
                }
                if (Const.DEBUG)
                    Log.d(TAG, "onStartCommand() " + state);
            }
            else {
                // Unknown
                return START_NOT_STICKY;
            }
        }
        else {
            return super.onStartCommand(intent, flags, startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Closes and drops every viewer, rebroadcasts the count and stops the siren, but leaves the
     * camera and factory running; closeInternal calls it before disposing the rest.
     */
    void onStop() {
        for (CameraClient client : pcList) {
            if (client != null)
                client.closeInternal();
        }
        pcList.clear();
        broadcastViewerCount();
        stopSiren();
    }


    /**
     * Builds a CameraClient with the capture size and frame rate of the current level, an H264
     * Baseline format string and the viewer's device, messaging and session ids, wires in the
     * shared local tracks and creates the offer; onLocalDescription then sends that offer to the
     * viewer. Runs on the executor after createPCFactory has made pcFactory and the tracks.
     */
    void initConnection(ResponseCameraInfo info) {
        CaptureQualityController.QualityData calcData = CaptureQualityController.calcCaptureData(level);
        String sdpFormatString = "H264 Baseline";
        CameraClient client = new CameraClient(App.getApp().getApplicationContext(), rootEglBase, this,
                calcData.width, calcData.height, calcData.framerate, sdpFormatString,
                info.deviceId, info.firebaseId, info.sessionId);

        PeerConnectionFactory factory = pcFactory.get();

        client.createPeerConnection(localVideoTrack, localAudioTrack, factory);
        client.createOffer();

        // Listed after the offer is requested; later SDP and ICE messages find the client by
        // device id, and a viewer close finds it by session id.
        pcList.add(client);
    }

    /**
     * Foreground state and the notification go first; the heavy teardown is queued on the executor
     * behind any pending WebRTC work, while the receiver, siren, sensors, SignalService binding
     * and preference listener are undone here on the calling thread.
     */
    @Override
    public void onDestroy() {
        if (Const.DEBUG)
            Log.d(TAG, "onDestroy()");

        stopForeground(true);

        // remove notification
        notiManager.cancel(notiId);

        executor.execute(() -> {

            closeInternal();

        });

        if (batteryStatusReceiver != null)
            unregisterReceiver(batteryStatusReceiver);
        batteryStatusReceiver = null;

        stopSiren();

        if (sensorsMgr != null) {
            sensorsMgr.onStop();
        }

        // unbind SignalService
        App.getApp().unbindService(conn);

        PreferenceManager
                .getDefaultSharedPreferences(App.getApp().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * CONNECTING counts as connected, so a viewer that is still setting up already suppresses push
     * images and moves recording to the INPUT audio channel.
     */
    private boolean isPeerConnected() {
        for (CameraClient client : pcList) {
            if (client != null) {
                PeerConnection.PeerConnectionState state = client.connectionState();
                if (state == PeerConnection.PeerConnectionState.CONNECTING
                        || state == PeerConnection.PeerConnectionState.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tears down in order: viewers first through onStop, then the audio source, capturer, pending
     * camera and battery timers, capture helper, video source, detectors, recorder, capture
     * controller, drawers and factory, and last the EGL context the earlier objects were created
     * with; runs on the executor from onDestroy.
     */
    private void closeInternal() {

        onStop();

        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException exception) {
                throw new RuntimeException(exception);
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }

        cameraOpenHandler.removeCallbacksAndMessages(null);
        batteryUpdateHandler.removeCallbacksAndMessages(null);

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        if( videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if(tMotionDetectionController != null) {
            tMotionDetectionController.relese();
        }

        if (mediaRecorderController != null) {
            mediaRecorderController.release();
        }
        if (motionDetectionController != null) {
            motionDetectionController.release();
        }
        if (captureImageController != null) {
            captureImageController.release();
        }

        drawerPool.release();
        pcFactory.close();

        rootEglBase.release();

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    /**
     * Sets the global USE_SIGNAL flag, even when the request is then rejected. Each client sends
     * its SDP and ICE to the viewer whose request made it.
     */
    @Override
    public void handle(ResponseCameraInfo response) {
        Const.USE_SIGNAL = response.useSignal;

        // Once five clients are listed, a new viewer is refused with MaxViewerExceeded sent to its
        // session, and nothing is queued.
        if (pcList.size() >= 5) {
            Logging.e(TAG, "too many camera " + pcList.size());
            if (signalService != null) {
                signalService.sendJoinError(response.sessionId, ResponseCode.MaxViewerExceeded.ordinal());
            }
            return;
        }

        executor.execute(() -> {
            // remove old itme.
            int index = findPcIndex(response.deviceId);
            if (index >= 0) {
                CameraClient client = pcList.remove(index);
                if (client != null) {
                    client.closeInternal();
                }
            }
            // and add new item.
            initConnection(response);
            broadcastViewerCount();
        });
    }

    /**
     * Linear scan returning the index of the first client with this viewer device id, or -1; every
     * caller runs on the executor, so the index stays valid while the same task uses it.
     */
    int findPcIndex(String deviceId) {
        for (int i = 0; i < pcList.size(); i++) {
            if (pcList.get(i).getTargetDeviceId().equals(deviceId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan keyed by session id, used only when a viewer closes its session.
     */
    int findPcIndex(long sessionId) {
        for (int i = 0; i < pcList.size(); i++) {
            if (pcList.get(i).getTargetSessionId() == sessionId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Acts only when the request names this device. Most commands just write a preference, which
     * onSharedPreferenceChanged then applies and echoes to peers; zoom and light are applied
     * directly, and siren toggles the sound on or off.
     */
    @Override
    public void handle(ResponseReqFunc func) {
        if (func.deviceId.equals(DeviceUtil.getDeviceId())) {
            if (FuncType.Zoom.ordinal() == func.type) {
                setZoom(Float.parseFloat(func.value));

            } else if (FuncType.Light.ordinal() == func.type) {
                setLight(Boolean.parseBoolean(func.value));

            } else if (FuncType.Audio.ordinal() == func.type) {
                HelperUtil.setPrefernceToBoolean(R.string.audio_key, Boolean.parseBoolean(func.value));
            } else if (FuncType.SwitchCamera.ordinal() == func.type) {
                // 수신되는 값은 front camera 여부이므로 그대로 저장하면 됨
                Log.d(TAG, "ReqFunc SwitchCamera received. Value: " + func.value);
                HelperUtil.setPrefernce(R.string.face_key, func.value);
            } else if (FuncType.Sensitivity.ordinal() == func.type) {
                HelperUtil.setPrefernce(R.string.sensitivity_key, func.value);
            } else if (FuncType.Notify.ordinal() == func.type) {
                boolean isNotify = Boolean.parseBoolean(func.value);
                HelperUtil.setPrefernceToBoolean(R.string.detect_noti_key, isNotify);
            } else if (FuncType.MoveDetect.ordinal() == func.type) {
                boolean isMoveDetect = Boolean.parseBoolean(func.value);
                HelperUtil.setPrefernceToBoolean(R.string.camera_move_detect_key, isMoveDetect);
            } else if (FuncType.Siren.ordinal() == func.type) {
                playSiren();
            } else if (FuncType.LowLight.ordinal() == func.type) {
                // The received value is decoded to a LowLightInfo and advanced with nextMode
                // before it is saved, so each request steps to the next mode rather than setting
                // the mode that was sent.
                LowLightInfo info = HelperUtil.getLowLightInfo(Integer.parseInt(func.value));
                info.nextMode();
                HelperUtil.setDeviceLowLight(HelperUtil.convertLowLightInfo(info));
            }
        }
    }

    /**
     * Finds the viewer's client by device id on the executor. Removals are collected into one
     * array and applied in a single call, additions are applied one at a time, and null entries
     * are skipped in both cases.
     */
    @Override
    public void handle(ResponseCameraIce response) {
        executor.execute(() -> {
            int index = findPcIndex(response.deviceId);
            if (index >= 0) {
                CameraClient client = pcList.get(index);
                if (client != null) {
                    if (response.delete) {
                        List<IceCandidate> list = new ArrayList<>();
                        for (com.galdarix.scamera.model.IceCandidate iceCandidate : response.iceCandidates) {
                            if (iceCandidate != null) {
                                IceCandidate webIce = new IceCandidate(
                                        iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                                list.add(webIce);
                            }
                        }
                        if (list.size() > 0) {
                            IceCandidate[] candidants = new IceCandidate[list.size()];
                            list.toArray(candidants);
                            client.removeRemoteIceCandidates(candidants);
                        }
                    } else {
                        for (com.galdarix.scamera.model.IceCandidate iceCandidate : response.iceCandidates) {
                            if (iceCandidate != null) {
                                IceCandidate webIce = new IceCandidate(
                                    iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp);
                                client.addRemoteIceCandidate(webIce);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies the viewer's remote description to its client, taking the type from the message's
     * canonical string; unknown devices are ignored.
     */
    @Override
    public void handle(ResponseCameraSdp response) {
        executor.execute(() -> {
            int index = findPcIndex(response.deviceId);
            if (index >= 0) {
                CameraClient client = pcList.get(index);
                if (client != null) {
                    SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(response.sdp.type),
                        response.sdp.description);
                    client.setRemoteDescription(sdp);
                }
            }
        });
    }

    /**
     * Ignored while no viewer is listed; otherwise writes the level preference, which restarts
     * capture and updates viewer bitrates through onSharedPreferenceChanged.
     */
    @Override
    public void handle(ResponseChangeQuality response) {
        if (pcList.isEmpty()) {
            return;
        }
        changeQualityLevel(response.level);
    }

    @Override
    public void handle(ResponseCameraStop response) {
        // Stopping the service leads to onDestroy, which queues the full teardown.
        stopSelf();
    }

    @Override
    public void handle(ResponseNotifyFunc response) {
        // Only a notification for this device is applied: the value is parsed as a float zoom and
        // passed to setZoom, which also echoes it back to peers.
        if (response.deviceId.equals(DeviceUtil.getDeviceId())) {
            // max zoom notified.
            float zoomVal = Float.parseFloat(response.value);
            setZoom(zoomVal);
        }
    }

    @Override
    public void handle(ResponseLoginDevice response) {
        // When this device logged in with the camera role, the next captured frame is encoded by
        // EXDatabaseManager and sent through signalService, then recycled.
        if (response.device.role == RoleMode.Camera.ordinal()) {
            // i'm camera device, role.
            captureImageController.setFrameListener(bitmap -> {
                // database feature
                byte[] data = EXDatabaseManager.bitmapToBytes(bitmap);
                signalService.sendFrameData(data);

                bitmap.recycle();
            }, isFrontFacingCamera());

        }
    }

    /**
     * Matched by session id rather than device id; the viewer count is rebroadcast only when a
     * client was actually removed.
     */
    @Override
    public void handle(ResponseViewerClose response) {
        executor.execute(() -> {
            int index = findPcIndex(response.sessionId);
            if (index >= 0) {
                CameraClient client = pcList.remove(index);
                if (client != null) {
                    client.closeInternal();
                }

                broadcastViewerCount();
            }
        });
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this.context);
    }

    /**
     * Default device names used until createCameraCapturer finds real ones;
     * onSharedPreferenceChanged switches between these two names.
     */
    String frontFacingCamera = "1";
    String backFacingCamera = "0";

    /**
     * Records the first front-facing and the first back-facing device name the enumerator lists,
     * then creates a capturer for the one the facing preference selects, with this service as
     * camera event handler. If no device of a facing is listed, that facing keeps its previous
     * name.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();


        boolean frontFacing = false;
        boolean backFacing = false;
        for (String deviceName : deviceNames) {
            if (frontFacing == false && enumerator.isFrontFacing(deviceName)) {
                frontFacingCamera = deviceName;
                frontFacing = true;
            }
            if (backFacing == false && enumerator.isBackFacing(deviceName)) {
                backFacingCamera = deviceName;
                backFacing = true;
            }
        }

        // Pick the camera matching the facing preference
        String deviceName = isFrontFacingCamera() ? frontFacingCamera : backFacingCamera;
        Logging.d(TAG, "Creating front facing camera capturer. " + deviceName);
        return enumerator.createCapturer(deviceName, this);

    }

    /**
     * Uses the Camera2 enumerator when the device supports it and Camera1 otherwise, with the
     * Camera1 enumerator asked to capture to a texture.
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;

        if (useCamera2()) {
            Log.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this.context));
        } else {
            Log.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        if (videoCapturer == null) {
            if (Const.DEBUG)
                Log.d(TAG, "Failed to open camera");
            return null;
        }
        return videoCapturer;
    }



    /**
     * Works as a toggle: a call while the siren plays stops it and cancels the timer. Otherwise it
     * plays siren.mp3 from the assets on a loop and schedules a stop after 60 seconds; any failure
     * is only logged.
     */
    void playSiren() {
        try {
            if (mediaPlayer != null) {
                sirenHandler.removeCallbacksAndMessages(null);
                stopSiren();
                return;
            }
            AssetFileDescriptor afd = App.getApp().getAssets().openFd("siren.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
            sirenHandler.postDelayed(() -> {
                stopSiren();
            }, 1000 * 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists; also called from onStop and onDestroy, so a playing
     * siren ends with the viewers or the service.
     */
    void stopSiren() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    
    private Handler batteryUpdateHandler;
    private BroadcastReceiver batteryStatusReceiver;
    /**
     * Starts at -1 so the first reading that differs from it is sent; later readings go out only
     * when the level changed.
     */
    private int lastSentBattery = -1;

    /**
     * Sends the level only when it differs from the last one sent, then reschedules itself five
     * minutes out; clearing the handler first means a receiver-triggered call restarts the timer
     * instead of adding a second one.
     */
    void sendBatteryInfo() {
        // send battery info.
        int battery = HelperUtil.getBattery();
        if (signalService != null && battery != lastSentBattery) {
            signalService.sendFuncValue(FuncType.Battery, Integer.toString(battery));
            lastSentBattery = battery;
        }

        batteryUpdateHandler.removeCallbacksAndMessages(null);
        batteryUpdateHandler.postDelayed(this::sendBatteryInfo, 5 * 60 * 1000);
    }
    
    @Override
    public void onStatsDelivered(RTCStatsReport report) {
    }

    /**
     * Sends the current size of pcList as the viewer count; called after every add or removal of
     * clients.
     */
    private void broadcastViewerCount() {
        if (signalService != null) {
            signalService.sendFuncValue(FuncType.ViewerCount, Integer.toString(pcList.size()));
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onIceConnected() {
    }

    @Override
    public void onIceDisconnected() {
    }

    @Override
    public void onPeerConnectionError(String error) {
    }

    /**
     * Created and started in onCreate, stopped in onDestroy, and its accelerometer is toggled by
     * the phone-in-motion preference.
     */
    private SensorsManager sensorsMgr;
}
