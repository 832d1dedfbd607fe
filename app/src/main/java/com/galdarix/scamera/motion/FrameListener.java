package com.galdarix.scamera.motion;

/**
 * What the frame detectors report.
 */
public interface FrameListener {
    /** After every frame a detector processed (the overlay may redraw). */
    void onPostFrame();

    void onMotionDetected();

    /** The scene turned dark or light; called only on a change. */
    void onLightChanged(boolean isDark);
}
