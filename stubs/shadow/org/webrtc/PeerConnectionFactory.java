// Stand-in for org.webrtc.PeerConnectionFactory (stream-webrtc-android 1.3.10), whose factory, sources
// and tracks live in native code (libjingle_peerconnection_so, Android-only). Here it makes the plain
// Java PeerConnection, sources and tracks of this directory; each factory has one "signaling thread"
// on which its connections call their observers. The encoder/decoder factories and the audio device
// module are taken but not used: no media is encoded or played.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final ExecutorService signaling;
    private volatile Thread signalingThread;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only sets a flag here; the real call also loads and initializes the native library.
     */
    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) throw new NullPointerException("applicationContext");
        initialized = true;
    }

    /**
     * Empty in this stub, unlike the real call, which stops native trace capture.
     */
    public static void stopInternalTracingCapture() {
    }

    /**
     * Empty here; the real call shuts the native tracer down.
     */
    public static void shutdownInternalTracer() {
    }

    private PeerConnectionFactory() {
        signaling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling_thread");
            t.setDaemon(true);
            signalingThread = t;
            return t;
        });
    }

    /**
     * The configuration is not read and a connection is always returned, where the real call
     * returns null if native creation fails.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(this, observer);
    }

    /**
     * isScreencast is ignored here; the real call passes it to the native source.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        checkAlive();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        source.checkAlive();
        return new VideoTrack(id, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        source.checkAlive();
        return new AudioTrack(id);
    }

    /** Later calls on its connections do nothing (their callbacks are dropped). */
    public void dispose() {
        checkAlive();
        signaling.shutdown();
    }

    private void checkAlive() {
        if (signaling.isShutdown()) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }

    void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException ignored) {
            // Disposed factory.
        }
    }

    /** Runs the task on the signaling thread and waits for it (inline when already there or disposed). */
    void postAndWait(Runnable task) {
        if (Thread.currentThread() == signalingThread || signaling.isShutdown()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
