package com.galdarix.scamera.webrtc;

import com.galdarix.scamera.App;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builds a PeerConnectionFactory with hardware codecs on the shared EGL context and a Java audio
 * device module whose microphone samples can be read by a recorder.
 */
public class PCFactory {
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule adm;
    private final AudioSamplesInterceptor interceptor = new AudioSamplesInterceptor();

    public PeerConnectionFactory createFactory(EglBase eglBase) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(App.getApp())
                .createInitializationOptions());
        adm = JavaAudioDeviceModule.builder(App.getApp()).setSamplesReadyCallback(interceptor)
                .createAudioDeviceModule();
        // H264 high profile off, so H264 is offered as baseline.
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(adm)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .createPeerConnectionFactory();
        return factory;
    }

    public PeerConnectionFactory get() {
        return factory;
    }

    public JavaAudioDeviceModule getAdm() {
        return adm;
    }

    public AudioSamplesInterceptor getAudioSamplesInterceptor() {
        return interceptor;
    }

    public void close() {
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        if (adm != null) {
            adm.release();
            adm = null;
        }
    }

    /**
     * Passes the microphone samples WebRTC captures on to one reader (or none).
     */
    public static class AudioSamplesInterceptor implements JavaAudioDeviceModule.SamplesReadyCallback {
        private volatile JavaAudioDeviceModule.SamplesReadyCallback callback;

        public void setCallback(JavaAudioDeviceModule.SamplesReadyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
            JavaAudioDeviceModule.SamplesReadyCallback target = callback;
            if (target != null) {
                target.onWebRtcAudioRecordSamplesReady(samples);
            }
        }
    }
}
