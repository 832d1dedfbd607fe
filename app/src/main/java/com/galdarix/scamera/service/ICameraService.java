package com.galdarix.scamera.service;

/** CameraService's listener (the camera screen). */
public interface ICameraService {
    /** A frame was processed; detection boxes may be redrawn. */
    void onPostFrame();

    /** The capture pipeline is built; the preview can be attached. */
    void onReady();
}
