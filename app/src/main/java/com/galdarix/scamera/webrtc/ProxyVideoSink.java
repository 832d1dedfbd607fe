package com.galdarix.scamera.webrtc;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to a target that can be swapped; a null target stops delivery.
 */
public class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target != null) {
            target.onFrame(frame);
        }
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }
}
