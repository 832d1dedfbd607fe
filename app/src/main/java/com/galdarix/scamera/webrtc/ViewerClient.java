/*
 * Runs the viewer end of a call. createPeerConnectionFactory must come before
 * createPeerConnection, which builds the connection on that factory and adds a microphone track;
 * createAnswer then replies through the base class's observer. Remote tracks arrive through
 * onRemoteTrack, where the video is attached to the given sinks and both tracks are kept for
 * recording. close tears down in order: recorder, connection, audio source, then the factory that
 * made them.
 */
package com.galdarix.scamera.webrtc;

import android.content.Context;

import com.galdarix.scamera.media.AudioChannel;
import com.galdarix.scamera.media.MediaRecorderController;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

import java.util.Collections;
import java.util.List;

/**
 * The viewer's connection to a camera: answers its offer, shows the remote video in the given
 * sinks, sends the microphone for talk-back (off until enabled) and can record the remote stream.
 */
public class ViewerClient extends WebRtcClient {
    private final EglBase eglBase;
    private final CustomDrawer drawer;
    private PCFactory pcFactory;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private boolean audioEnabled;
    private List<VideoSink> remoteSinks;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private MediaRecorderController recorder;

    public ViewerClient(Context context, EglBase eglBase, PeerConnectionEvents events, CustomDrawer drawer) {
        super(events);
        this.eglBase = eglBase;
        this.drawer = drawer;
    }

    public void createPeerConnectionFactory() {
        pcFactory = new PCFactory();
        pcFactory.createFactory(eglBase);
    }

    public void createPeerConnection(List<VideoSink> remoteSinks) {
        this.remoteSinks = remoteSinks;
        // pcFactory is only set by createPeerConnectionFactory; without that call this line fails.
        PeerConnectionFactory factory = pcFactory.get();
        createPeerConnection(factory);
        if (peerConnection == null)
            return;
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("ARDAMSa1", audioSource);
        // Follows the flag, so a setAudioEnabled call made before the connection exists still
        // applies.
        localAudioTrack.setEnabled(audioEnabled);
        // Added with addTrack so it pairs with the offer's audio section; video stays receive-only.
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
    }

    public void createAnswer() {
        if (peerConnection != null)
            peerConnection.createAnswer(localObserver, new MediaConstraints());
    }

    @Override
    protected synchronized void onRemoteTrack(MediaStreamTrack track) {
        if (track instanceof VideoTrack) {
            remoteVideoTrack = (VideoTrack) track;
            for (VideoSink sink : remoteSinks)
                remoteVideoTrack.addSink(sink);
        } else if (track instanceof AudioTrack) {
            remoteAudioTrack = (AudioTrack) track;
        }
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        if (localAudioTrack != null)
            localAudioTrack.setEnabled(enabled);
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Records the remote video and sound to DCIM/CCCamera until stopRecording.
     */
    public synchronized void startRecording() {
        // Does nothing until the remote video has arrived, or while a recording runs.
        if (remoteVideoTrack == null || isRecording())
            return;
        // The recorder is made once and reused for later recordings; close releases it.
        if (recorder == null)
            recorder = new MediaRecorderController(eglBase.getEglBaseContext(), pcFactory.getAdm(),
                    pcFactory.getAudioSamplesInterceptor(), drawer);
        recorder.startRecordingToFile(false, remoteVideoTrack, AudioChannel.INPUT);
        // Remote sound goes to the recorder only if an audio track has arrived; one arriving later
        // is not added to this recording.
        if (remoteAudioTrack != null)
            remoteAudioTrack.addSink(recorder);
    }

    public synchronized void stopRecording() {
        if (!isRecording())
            return;
        // The sink is removed before stopping so no samples reach a stopped recorder.
        if (remoteAudioTrack != null)
            remoteAudioTrack.removeSink(recorder);
        recorder.stopRecording();
    }

    public void close() {
        stopRecording();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        closeInternal();
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        // The factory is closed last, after the connection and audio source it created.
        if (pcFactory != null) {
            pcFactory.close();
            pcFactory = null;
        }
    }
}
