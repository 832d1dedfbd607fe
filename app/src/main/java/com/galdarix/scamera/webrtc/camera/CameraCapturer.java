/*
 * Implements WebRTC's CameraVideoCapturer over camera2: public calls only store settings and post
 * work to a private HandlerThread, where open, stop, close and the device and session callbacks
 * run one after another, so the camera fields need no locks. open requests the device, onOpened
 * calls startSession to pick an output size and start listening on the SurfaceTextureHelper, and
 * onConfigured builds a TEMPLATE_RECORD request that applySettings (re)issues as a repeating
 * request with torch and crop. Each texture frame is turned back and un-mirrored, then handed to
 * the CapturerObserver with a rotation value instead. initialize must come first, since post does
 * nothing until it creates the handler.
 */
package com.galdarix.scamera.webrtc.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Display;
import android.view.Surface;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 capture into the SurfaceTextureHelper's texture, with zoom (crop region) and torch.
 * Failures are reported to the events handler, never thrown; onCameraClosed is reported only when
 * the camera goes away by itself, not after stopCapture.
 */
public class CameraCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";
    private final CameraManager manager;
    private final CameraEventsHandler events;
    private final Context context;
    private SurfaceTextureHelper helper;
    private CapturerObserver observer;
    private HandlerThread thread;
    /**
     * Null before initialize and after dispose; post copies it into a local so a concurrent
     * dispose cannot null it between the check and the call.
     */
    private volatile Handler handler;
    private volatile String cameraName;
    /**
     * Wanted capture size and rate, written on the caller's thread and read on the camera thread
     * by startSession and fpsRange.
     */
    private volatile int width, height, fps;
    private volatile float zoom = 1f;
    private volatile boolean torch;
    /**
     * Raised by each open and cleared by the first frame, so onFirstFrameAvailable fires once per
     * camera start.
     */
    private volatile boolean firstFrame;
    // Touched on the camera thread only.
    private boolean started;
    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    private CameraCharacteristics characteristics;
    /**
     * Wraps the helper's SurfaceTexture; created per session in startSession and released in
     * close.
     */
    private Surface surface;

    public CameraCapturer(Context context, String cameraName, CameraEventsHandler events) {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.context = context;
        this.cameraName = cameraName;
        this.events = events;
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.helper = helper;
        this.observer = observer;
        // A repeated initialize keeps the existing thread and only replaces helper and observer.
        if (thread == null) {
            thread = new HandlerThread("CameraThread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    @Override
    public void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // Only records the request; open runs on the camera thread and returns early when already
        // started, so a second startCapture without a stop keeps the current format.
        post(this::open);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // Waits up to three seconds for the camera thread to close the device; if nothing could be
        // posted because there is no handler, it returns at once.
        CountDownLatch done = new CountDownLatch(1);
        if (post(() -> {
            stop();
            done.countDown();
        }))
            done.await(3, TimeUnit.SECONDS);
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        // stop then open, so a running capture reports onCapturerStopped and then starts again
        // with the stored size and rate; a capturer that was not running is started by this.
        post(() -> {
            stop();
            open();
        });
    }

    @Override
    public void dispose() {
        try {
            // Stopping first queues the stop before quitSafely, which still runs messages already
            // queued.
            stopCapture();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Switches to the first camera facing the other way. */
    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        // A front camera switches to the first other id that is not front-facing; any other camera
        // switches to the first front-facing one. Cameras of unknown facing count as not front.
        boolean front = isFront(cameraName);
        try {
            for (String name : manager.getCameraIdList()) {
                if (!name.equals(cameraName) && isFront(name) != front) {
                    switchCamera(switchHandler, name);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no id matches or listing the cameras throws.
        if (switchHandler != null)
            switchHandler.onCameraSwitchError("No camera to switch to");
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchHandler, String name) {
        // Runs on the camera thread: a running camera is closed without onCapturerStopped and
        // reopened under the new id, so the observer sees only the new onCapturerStarted; a
        // stopped capturer just takes the id for its next start.
        Runnable change = () -> {
            boolean wasStarted = started;
            if (wasStarted)
                close();
            cameraName = name;
            if (wasStarted)
                open();
            // Done is reported as soon as the open is requested, with the new camera's facing,
            // before that camera has actually opened.
            if (switchHandler != null)
                switchHandler.onCameraSwitchDone(isFront(name));
        };
        post(change);
    }

    /** Zoom ratio: 1 (or less, e.g. 0 for unset) is none, capped at the camera's digital zoom. */
    public void setZoom(float value) {
        zoom = value;
        // The value is stored even while idle; applySettings returns early without a session, and
        // onConfigured applies the stored zoom and torch to the next session.
        post(this::applySettings);
    }

    public void setFlashLight(boolean on) {
        torch = on;
        post(this::applySettings);
    }

    private boolean post(Runnable runnable) {
        Handler h = handler;
        return h != null && h.post(runnable);
    }

    private void open() {
        // A start while already running is ignored.
        if (started)
            return;
        started = true;
        firstFrame = true;
        events.onCameraOpening(cameraName);
        try {
            // Characteristics are read before openCamera so startSession and applySettings can use
            // them; the device itself arrives later in deviceCallback on this handler's thread.
            characteristics = manager.getCameraCharacteristics(cameraName);
            manager.openCamera(cameraName, deviceCallback, handler);
        } catch (Exception e) {
            fail("Failed to open camera " + cameraName + ": " + e.getMessage());
        }
    }

    private void stop() {
        // Only a started capture reports onCapturerStopped; one that never started or already
        // failed, so close cleared started, stays silent.
        if (started) {
            close();
            observer.onCapturerStopped();
        }
    }

    /**
     * Failure path for open, device errors and session setup: tears down, tells the observer the
     * start failed and gives the events handler the reason.
     */
    private void fail(String error) {
        Log.e(TAG, error);
        close();
        observer.onCapturerStarted(false);
        events.onCameraError(error);
    }

    private void close() {
        // Cleared first so a device that finishes opening after this is closed in onOpened.
        started = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        request = null;
        // Frame delivery stops before the surface is released.
        if (helper != null)
            helper.stopListening();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The capture was stopped or failed while the device was opening, so this late device
            // is closed instead of kept.
            if (!started) {
                camera.close();
                return;
            }
            device = camera;
            startSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A disconnect for a device that is no longer the current one is just closed; only the
            // current device reports disconnected and closed.
            if (camera != device) {
                camera.close();
                return;
            }
            close();
            events.onCameraDisconnected();
            events.onCameraClosed();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Counts as this capture's error while started and the device is still opening (device
            // null) or is this device; errors for stale devices only close them.
            boolean ours = started && (device == null || device == camera);
            camera.close();
            if (ours)
                fail("Camera device error " + error);
        }
    };

    private void startSession() {
        try {
            // The supported size nearest the wanted one (the wanted one when none are listed).
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            Size size = sizes == null || sizes.length == 0 ? new Size(width, height) : sizes[0];
            // Distance is the sum of the width and height differences: with 1280x720 wanted,
            // 1280x960 scores 240 and 1920x1080 scores 1000, so 1280x960 wins; ties keep the
            // earlier size.
            for (Size s : sizes == null ? new Size[0] : sizes) {
                if (distance(s) < distance(size))
                    size = s;
            }
            // The texture is sized before the Surface is created so the camera renders at the
            // chosen size.
            helper.setTextureSize(size.getWidth(), size.getHeight());
            surface = new Surface(helper.getSurfaceTexture());
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int sensorDegrees = sensor == null ? 0 : sensor;
            boolean front = isFront(cameraName);
            // Taken once per session from the display rotation at this moment, so turning the
            // phone later has no effect until the next session.
            int rotation = frameRotation(sensorDegrees, front);
            helper.startListening(frame -> {
                if (firstFrame) {
                    firstFrame = false;
                    events.onFirstFrameAvailable();
                }
                // Frames without a texture buffer pass through with their own rotation untouched.
                if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
                    observer.onFrameCaptured(frame);
                    return;
                }
                // The OS turns (and for the front camera mirrors) the texture; undo that and report
                // the turn as the frame rotation instead.
                VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                // Pre-operations apply in reverse order, so coordinates are shifted to the texture
                // centre (0.5, 0.5), turned back by the sensor angle, mirrored for the front
                // camera and shifted back.
                Matrix matrix = new Matrix();
                matrix.preTranslate(0.5f, 0.5f);
                if (front)
                    matrix.preScale(-1f, 1f);
                matrix.preRotate(-sensorDegrees);
                matrix.preTranslate(-0.5f, -0.5f);
                // The buffer keeps its own width and height; the new frame carries the rotation so
                // the receiving side turns it.
                VideoFrame upright = new VideoFrame(buffer.applyTransformMatrix(matrix, buffer.getWidth(), buffer.getHeight()),
                        rotation, frame.getTimestampNs());
                observer.onFrameCaptured(upright);
                // Released right after onFrameCaptured, following WebRTC's convention that a
                // consumer retains any frame it keeps.
                upright.release();
            });
            // Setup continues in sessionCallback on the camera thread.
            device.createCaptureSession(Collections.singletonList(surface), sessionCallback, handler);
        } catch (Exception e) {
            fail("Failed to start the capture session: " + e.getMessage());
        }
    }

    private int distance(Size s) {
        return Math.abs(s.getWidth() - width) + Math.abs(s.getHeight() - height);
    }

    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession s) {
            // A session configured for a device that has since been closed or replaced is closed
            // and ignored.
            if (device == null || s.getDevice() != device) {
                s.close();
                return;
            }
            session = s;
            try {
                // The frame-rate range is set once here; torch and zoom are set in applySettings,
                // which also starts the repeating request.
                request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                request.addTarget(surface);
                Range<Integer> fpsRange = fpsRange();
                if (fpsRange != null)
                    request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                applySettings();
                // Started is reported after applySettings has tried to issue the repeating
                // request.
                observer.onCapturerStarted(true);
            } catch (Exception e) {
                fail("Failed to start capturing: " + e.getMessage());
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession s) {
            s.close();
            fail("Failed to configure the capture session");
        }
    };

    /** The range whose top is nearest the wanted rate, with the lowest bottom (longer exposures in the dark). */
    private Range<Integer> fpsRange() {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges == null || ranges.length == 0)
            return null;
        // Any upper bound of 1000 or more makes this code treat all of the camera's ranges as
        // thousandths of a frame per second.
        int unit = 1;
        for (Range<Integer> r : ranges) {
            if (r.getUpper() >= 1000)
                unit = 1000;
        }
        Range<Integer> best = ranges[0];
        for (Range<Integer> r : ranges) {
            // Example with 30 wanted: [15,30] scores 15, [30,30] scores 30 and [7,30] scores 7, so
            // [7,30] wins; [24,24] would score 6*100+24 = 624.
            if (score(r, unit) < score(best, unit))
                best = r;
        }
        return best;
    }

    private int score(Range<Integer> r, int unit) {
        // The distance to the wanted rate is weighted by 100, so the lower bound only separates
        // ranges with equal tops.
        return Math.abs(r.getUpper() / unit - fps) * 100 + r.getLower() / unit;
    }

    private void applySettings() {
        // Does nothing until onConfigured has built the request; setZoom and setFlashLight calls
        // made earlier take effect then.
        if (session == null || request == null)
            return;
        try {
            request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (active != null && maxZoom != null) {
                // The ratio is clamped to [1, maxZoom]; with a 4000x3000 active array and zoom 2
                // the crop is 2000x1500 at (1000, 750), centred.
                float ratio = Math.max(1f, Math.min(zoom, maxZoom));
                int w = (int) (active.width() / ratio), h = (int) (active.height() / ratio);
                int x = (active.width() - w) / 2, y = (active.height() - h) / 2;
                request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(x, y, x + w, y + h));
            }
            // The repeating request is reissued so the new torch and crop take effect; failures
            // are logged and not passed to the events handler.
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply zoom and torch", e);
        }
    }

    /** Degrees the frames turn to stand upright with the display in its current rotation. */
    private int frameRotation(int sensorDegrees, boolean front) {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY);
        // Display.getRotation gives 0 to 3, so multiplying by 90 gives degrees.
        int deviceDegrees = display == null ? 0 : display.getRotation() * 90;
        // Example: a back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0; a
        // front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
        return front ? (sensorDegrees + deviceDegrees) % 360 : (sensorDegrees - deviceDegrees + 360) % 360;
    }

    private boolean isFront(String name) {
        // Unknown facing (-1) counts as not front.
        return Camera2Enumerator.facing(manager, name) == CameraCharacteristics.LENS_FACING_FRONT;
    }
}
