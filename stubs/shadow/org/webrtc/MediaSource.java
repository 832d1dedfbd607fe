// Stand-in for org.webrtc.MediaSource (stream-webrtc-android 1.3.10), a wrapper of a native source.
// Like the real one, disposing twice throws IllegalStateException.
package org.webrtc;

public class MediaSource {
    private volatile boolean disposed;

    public void dispose() {
        checkAlive();
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    void checkAlive() {
        if (disposed) throw new IllegalStateException("MediaSource has been disposed.");
    }
}
