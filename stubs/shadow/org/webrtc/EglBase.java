// Stand-in for org.webrtc.EglBase (stream-webrtc-android 1.3.10): the real create() opens an EGL
// display and context, which a JVM (Robolectric) does not have. Here an EglBase is a plain object that
// keeps its surface state; makeCurrent/swapBuffers draw nothing. Only the members the app calls.
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.view.Surface;

public interface EglBase {
    Object lock = new Object();
    int[] CONFIG_PLAIN = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
    int[] CONFIG_RECORDABLE = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};

    /** Callers only pass it on; nothing asks it for a native context. */
    interface Context {
    }

    static EglBase create() {
        return create(null, CONFIG_PLAIN);
    }

    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new PlainEglBase();
    }

    void createSurface(Surface surface);

    Context getEglBaseContext();

    void release();

    void makeCurrent();

    void swapBuffers(long presentationTimeStampNs);
}

/** The EglBase that EglBase.create makes: surface bookkeeping with the real error cases, no drawing. */
final class PlainEglBase implements EglBase {
    private final Context context = new Context() {
    };
    private boolean released;
    private boolean surface;

    private void check() {
        if (released) throw new RuntimeException("This object has been released");
    }

    @Override
    public void createSurface(Surface s) {
        check();
        if (surface) throw new RuntimeException("Already has an EGLSurface");
        surface = true;
    }

    @Override public Context getEglBaseContext() { return context; }

    @Override
    public void release() {
        check();
        surface = false;
        released = true;
    }

    @Override
    public void makeCurrent() {
        check();
        if (!surface) throw new RuntimeException("No EGLSurface - can't make current");
    }

    @Override public void swapBuffers(long presentationTimeStampNs) { makeCurrent(); }
}
