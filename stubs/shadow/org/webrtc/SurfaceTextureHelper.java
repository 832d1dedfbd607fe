// Stand-in for org.webrtc.SurfaceTextureHelper (stream-webrtc-android 1.3.10), which needs an EGL
// context and an OES texture that the camera draws into. Here it has its thread, handler and a
// SurfaceTexture, and no camera ever draws: frames come from a test through deliverFrame, which hands
// them to the listener on the helper's thread as a camera frame would arrive.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SurfaceTextureHelper {
    private static final CopyOnWriteArrayList<SurfaceTextureHelper> LISTENING = new CopyOnWriteArrayList<>();

    // Helpers left listening by an earlier test (another Application) get no frames.
    private final Object application = RuntimeEnvironment.getApplication();
    private final HandlerThread thread;
    private final Handler handler;
    private final SurfaceTexture surfaceTexture;
    private volatile VideoSink listener;
    private volatile boolean disposed;

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        return new SurfaceTextureHelper(thread);
    }

    private SurfaceTextureHelper(HandlerThread thread) {
        this.thread = thread;
        this.handler = new Handler(thread.getLooper());
        this.surfaceTexture = new SurfaceTexture(0);
    }

    /**
     * Test hook: hands the frame to every listening helper's listener on that helper's thread, as a
     * camera frame arrives, and waits for each. Returns how many got it. The caller keeps the frame.
     */
    public static int deliverFrame(VideoFrame frame) {
        Object application = RuntimeEnvironment.getApplication();
        LISTENING.removeIf(helper -> helper.application != application);
        int count = 0;
        for (SurfaceTextureHelper helper : LISTENING) {
            if (helper.runOnThread(() -> {
                VideoSink sink = helper.listener;
                if (sink != null) sink.onFrame(frame);
            })) count++;
        }
        return count;
    }

    public void startListening(VideoSink listener) {
        if (this.listener != null) throw new IllegalStateException("SurfaceTextureHelper listener has already been set.");
        this.listener = listener;
        LISTENING.add(this);
    }

    public void stopListening() {
        LISTENING.remove(this);
        runOnThread(() -> listener = null);
        listener = null;
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0) throw new IllegalArgumentException("Texture width must be positive, but was " + textureWidth);
        if (textureHeight <= 0) throw new IllegalArgumentException("Texture height must be positive, but was " + textureHeight);
        surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    /** Camera statistics (the real CameraCapturer) ask this; no texture is ever held here. */
    public boolean isTextureInUse() {
        return false;
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        stopListening();
        thread.quitSafely();
        surfaceTexture.release();
    }

    /** Runs the task on the helper's thread and waits (inline when already on it); false when disposed. */
    private boolean runOnThread(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
            return true;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!handler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        })) return false;
        try {
            return done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
