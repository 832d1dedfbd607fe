/*
 * Exposes the device's camera2 cameras to WebRTC: ids come straight from CameraManager, facing and
 * formats are read from each camera's characteristics, and createCapturer hands the id to a
 * CameraCapturer built on the same context. Lookup failures are caught and turned into an empty
 * array or list, -1, or false rather than thrown.
 */
package com.galdarix.scamera.webrtc.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the camera2 cameras and makes this package's CameraCapturer (with zoom and torch).
 */
public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * True wherever the camera2 service exists. LEGACY-level devices are included: the capturer
     * only needs a preview stream, crop-region zoom and torch, which they all support.
     */
    public static boolean isSupported(Context context) {
        // Only checks that the camera service is present; no hardware level is inspected.
        return context.getSystemService(Context.CAMERA_SERVICE) != null;
    }

    @Override
    public String[] getDeviceNames() {
        // Any exception yields an empty array, so a failing lookup shows as no cameras instead of
        // an error.
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(manager, deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(manager, deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    /** The camera's LENS_FACING, -1 when unknown. */
    static int facing(CameraManager manager, String deviceName) {
        // Package-visible and static so CameraCapturer can reuse it with its own manager; -1
        // matches neither LENS_FACING constant, so an unknown camera is neither front nor back.
        try {
            Integer facing = manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing == null ? -1 : facing;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        try {
            CameraCharacteristics c = manager.getCameraCharacteristics(deviceName);
            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Range<Integer>[] ranges = c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            // Ranges in fps (some devices report fps x 1000); CaptureFormat wants fps x 1000.
            int max = 0;
            // The largest upper bound across all AE ranges becomes every format's max rate; a null
            // range array throws here and leaves the list empty.
            for (Range<Integer> r : ranges)
                max = Math.max(max, r.getUpper());
            // Example: upper bounds 15 and 30 give max 30, below 1000, so 30000 is reported; a
            // camera whose max is already 30000 keeps 30000.
            int toMilli = max < 1000 ? 1000 : 1;
            // One format per SurfaceTexture output size, each with min rate 0 and the same max
            // rate.
            for (Size size : map.getOutputSizes(SurfaceTexture.class))
                formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), 0, max * toMilli));
        } catch (Exception ignored) {
        }
        return formats;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(context, deviceName, eventsHandler);
    }
}
