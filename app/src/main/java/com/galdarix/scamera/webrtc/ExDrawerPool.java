package com.galdarix.scamera.webrtc;

import com.galdarix.scamera.util.LowLightInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the low-light drawers of one screen or service and switches them all together. Releasing
 * only forgets a drawer: its renderer frees the GL side on its own thread.
 */
public class ExDrawerPool {
    private final List<CustomDrawer> drawers = new ArrayList<>();

    public synchronized CustomDrawer create(LowLightInfo info) {
        CustomDrawer drawer = new CustomDrawer(info.getShaderIndex(true), info.intensity);
        drawers.add(drawer);
        return drawer;
    }

    public synchronized void release(CustomDrawer drawer) {
        drawers.remove(drawer);
    }

    public synchronized void release() {
        drawers.clear();
    }

    public synchronized void setShader(int shaderIndex) {
        for (CustomDrawer drawer : drawers) {
            drawer.setShader(shaderIndex);
        }
    }

    public synchronized void setIntensityIndex(int intensityIndex) {
        for (CustomDrawer drawer : drawers) {
            drawer.setIntensityIndex(intensityIndex);
        }
    }
}
