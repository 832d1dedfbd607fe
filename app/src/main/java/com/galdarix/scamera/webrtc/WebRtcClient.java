/*
 * Wraps one WebRTC peer connection for subclasses: createPeerConnection builds it with at most one
 * ICE server taken from stored TURN settings, and three observers turn library callbacks into
 * PeerConnectionEvents calls. A created offer or answer goes through localObserver, which lets
 * changeLocalSdp edit the text, sets it locally and only then reports it. Remote candidates
 * collect in queuedCandidates until a remote description is set; after that the list is null and
 * candidates go straight to the connection. The closed flag, set once by closeInternal, stops
 * later events from being reported, and state caches the connection state for connectionState.
 */
package com.galdarix.scamera.webrtc;

import android.text.TextUtils;
import android.util.Log;

import com.galdarix.scamera.model.TurnConfig;
import com.galdarix.scamera.util.Const;
import com.galdarix.scamera.util.HelperUtil;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * One peer connection and its signalling callbacks. Remote ICE candidates that arrive before the
 * remote description are held back until it is set.
 */
public abstract class WebRtcClient {
    /**
     * Takes the runtime subclass's simple name, so log lines show which concrete client wrote
     * them.
     */
    protected final String TAG = getClass().getSimpleName();
    protected final PeerConnectionEvents events;
    protected PeerConnection peerConnection;
    /**
     * Last state seen by onConnectionChange, forced to CLOSED by closeInternal; volatile so a
     * reader on another thread sees the latest write.
     */
    private volatile PeerConnection.PeerConnectionState state = PeerConnection.PeerConnectionState.NEW;
    /**
     * Set once by closeInternal and never cleared; the guarded callbacks and calls test it so no
     * listener events are reported and no candidates are applied after closing.
     */
    private volatile boolean closed;
    /**
     * Non-null until a remote description is set, and while non-null, remote candidates are added
     * here. takeQueuedCandidates swaps it to null, which switches add and remove over to the
     * connection. Access is guarded by this object's monitor.
     */
    private List<IceCandidate> queuedCandidates = new ArrayList<>();
    /**
     * The edited description passed to setLocalDescription, kept so onSetSuccess reports exactly
     * what was set.
     */
    private SessionDescription localDescription;

    /**
     * Receives what must be signalled to the other side (local SDP and ICE candidates) and
     * connection life-cycle changes; the signalling methods pass the client itself so one listener
     * can serve several clients.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(WebRtcClient client, SessionDescription sdp);

        void onIceCandidate(WebRtcClient client, IceCandidate candidate);

        void onIceCandidatesRemoved(WebRtcClient client, IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onConnected();

        void onDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);
    }

    protected WebRtcClient(PeerConnectionEvents events) {
        this.events = events;
    }

    /**
     * Uses the TURN/STUN servers stored at login; none when nothing was stored.
     */
    protected void createPeerConnection(PeerConnectionFactory factory) {
        // Stays empty when no TURN settings are stored or they list no URLs, and the connection
        // then has no STUN or TURN server.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        String json = HelperUtil.getString(Const.TURN_CONFIG);
        TurnConfig turn = TextUtils.isEmpty(json) ? null : TurnConfig.fromJson(json);
        if (turn != null && turn.urls != null && !turn.urls.isEmpty()) {
            // Every stored URL goes into one IceServer sharing one username and credential; a
            // missing username or credential is passed as an empty string.
            iceServers.add(PeerConnection.IceServer.builder(turn.urls)
                    .setUsername(turn.username == null ? "" : turn.username)
                    .setPassword(turn.credential == null ? "" : turn.credential).createIceServer());
        }
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
        // createPeerConnection returns null on failure; the error goes to the listener, and later
        // calls see the null field and do nothing.
        if (peerConnection == null) {
            error("Failed to create the peer connection");
        }
    }

    /** A chance to change the local SDP before it is set and sent. */
    protected String changeLocalSdp(String sdp) {
        // Called from localObserver.onCreateSuccess with the created SDP text; whatever it returns
        // is what gets set locally and reported.
        return sdp;
    }

    /** A track the remote side sends. */
    protected void onRemoteTrack(MediaStreamTrack track) {
    }

    /**
     * The result arrives in remoteObserver, whose success flushes queued candidates; without a
     * connection the description is dropped and queued candidates stay queued.
     */
    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection != null)
            peerConnection.setRemoteDescription(remoteObserver, sdp);
    }

    /**
     * The lock covers only the test and the append, so a candidate is either queued before
     * takeQueuedCandidates swaps the list out or, once the queue is null, applied directly.
     */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (queuedCandidates != null) {
                queuedCandidates.add(candidate);
                return;
            }
        }
        if (peerConnection != null && !closed)
            peerConnection.addIceCandidate(candidate);
    }

    /**
     * While queuing, removal just drops matching entries from the list via List.remove, so
     * matching follows IceCandidate's equals; afterwards removal goes to the connection.
     */
    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        synchronized (this) {
            if (queuedCandidates != null) {
                for (IceCandidate candidate : candidates)
                    queuedCandidates.remove(candidate);
                return;
            }
        }
        if (peerConnection != null && !closed)
            peerConnection.removeIceCandidates(candidates);
    }

    public PeerConnection.PeerConnectionState connectionState() {
        return state;
    }

    /**
     * Closes and frees the connection (not the shared local tracks) and reports it closed.
     */
    public void closeInternal() {
        // A second call returns at once, so onPeerConnectionClosed is reported at most once.
        if (closed)
            return;
        // Set before dispose so any guarded observer callback that runs during or after disposal
        // is ignored.
        closed = true;
        state = PeerConnection.PeerConnectionState.CLOSED;
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        events.onPeerConnectionClosed();
    }

    private void error(String description) {
        Log.e(TAG, description);
        // After close, errors are only logged, not reported.
        if (!closed)
            events.onPeerConnectionError(description);
    }

    /**
     * Hands the queue out once; later calls return null, so only the first successful remote
     * description flushes it.
     */
    private synchronized List<IceCandidate> takeQueuedCandidates() {
        List<IceCandidate> list = queuedCandidates;
        queuedCandidates = null;
        return list;
    }

    /** Sets a created offer or answer as the local description, then reports it. */
    protected final SdpObserver localObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // This same observer is then given to setLocalDescription, so its onSetSuccess
            // follows; the edited copy is stored first because onSetSuccess reports the field.
            localDescription = new SessionDescription(sdp.type, changeLocalSdp(sdp.description));
            if (peerConnection != null && !closed)
                peerConnection.setLocalDescription(this, localDescription);
        }

        @Override
        public void onSetSuccess() {
            // Reporting waits until the description is set locally, so SDP that failed to apply
            // here is never passed on.
            if (!closed)
                events.onLocalDescription(WebRtcClient.this, localDescription);
        }

        @Override
        public void onCreateFailure(String error) {
            error("Failed to create the local description: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            error("Failed to set the local description: " + error);
        }
    };

    /**
     * Used only for setRemoteDescription, so its create callbacks stay empty.
     */
    private final SdpObserver remoteObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
            // The queue is taken even when the connection is gone or closed, which ends queuing;
            // later candidates then take the direct path and are dropped by its null and closed
            // checks.
            List<IceCandidate> list = takeQueuedCandidates();
            if (list != null && peerConnection != null && !closed) {
                for (IceCandidate candidate : list)
                    peerConnection.addIceCandidate(candidate);
            }
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            error("Failed to set the remote description: " + error);
        }
    };

    /**
     * Receives the connection's own callbacks: ICE and connection state changes map to the
     * listener's life-cycle events, and gathered candidates are forwarded for signalling.
     */
    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (closed)
                return;
            // Only CONNECTED and DISCONNECTED are forwarded; other ICE states such as CHECKING,
            // COMPLETED or FAILED are ignored here.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            if (closed)
                return;
            // State is updated before the listener is told, so connectionState already returns the
            // new value inside onConnected or onDisconnected.
            state = newState;
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                events.onConnected();
            } else if (newState == PeerConnection.PeerConnectionState.DISCONNECTED
                    || newState == PeerConnection.PeerConnectionState.FAILED) {
                events.onDisconnected();
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            if (!closed)
                events.onIceCandidate(WebRtcClient.this, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            if (!closed)
                events.onIceCandidatesRemoved(WebRtcClient.this, candidates);
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            // Forwards the receiver's track to onRemoteTrack without consulting closed.
            onRemoteTrack(transceiver.getReceiver().track());
        }
    };
}
