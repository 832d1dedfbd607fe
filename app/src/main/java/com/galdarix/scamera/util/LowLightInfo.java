package com.galdarix.scamera.util;

/**
 * Low-light (night vision) state of a camera: mode 0 off, 1 on, 2 auto; intensity 0..2; dark =
 * the camera's scene is dark now (used by auto). Packed into an int by HelperUtil for the wire.
 */
public class LowLightInfo {
    public int mode;
    public int intensity;
    public boolean dark;

    public void nextMode() {
        mode = (mode + 1) % 3;
    }

    /**
     * 0 plain, 1 low-light shader. Both sides decide alike: the camera's dark state travels in the
     * packed value, so a viewer in auto mode follows the camera's scene.
     */
    public int getShaderIndex(boolean cameraSide) {
        return mode == 1 || (mode == 2 && dark) ? 1 : 0;
    }
}
