// Stand-in for org.webrtc.PeerConnection (stream-webrtc-android 1.3.10), whose engine is native
// (libjingle_peerconnection_so, Android-only). A plain engine in Java: offers and answers are SDP text
// built from the transceivers (H264/VP8/VP9 video, opus audio), local ICE candidates (one host candidate
// per m-section) are handed on after the local description is set, and the state moves NEW -> CONNECTING
// -> CONNECTED once both descriptions are set and a remote candidate was added. No media crosses: remote
// tracks get frames only from a test. Callbacks run on the factory's signaling thread.
// The nested types declared here replace the real ones (same names); the other nested enums load from
// the real jar.
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            if (urls == null || urls.isEmpty() || urls.contains(null)) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
            if (username == null || password == null) throw new IllegalArgumentException("username == null || password == null");
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** The engine reads none of it: candidates are host candidates only. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // ---- the engine ----

    private static final String VIDEO_CODECS = "a=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n"
            + "a=rtpmap:98 VP8/90000\r\na=rtpmap:100 VP9/90000\r\n";
    private static final String AUDIO_CODECS = "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n";
    private static final List<String> KNOWN_CODECS = Arrays.asList("H264", "VP8", "VP9", "AV1", "OPUS");

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private final String pwd = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    private int sdpVersion = 2;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private List<Section> remoteSections = Collections.emptyList();
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gathered;
    private boolean connected;
    private boolean closed;
    private volatile boolean observerGone;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    /**
     * The constraints are ignored in this stub, unlike the real call, which passes them to the
     * native engine to shape the offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            String sdp;
            synchronized (this) {
                sdp = closed ? null : buildOffer();
            }
            if (sdp == null) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /**
     * As in createOffer, the constraints are ignored here.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            String sdp;
            synchronized (this) {
                // Only have-remote-offer is accepted; the real engine also answers in
                // have-local-pranswer, a state this stub never reaches.
                sdp = !closed && signalingState == SignalingState.HAVE_REMOTE_OFFER ? buildAnswer() : null;
            }
            if (sdp == null) sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> apply(sdpObserver, sdp, true));
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.post(() -> apply(sdpObserver, sdp, false));
    }

    /** False without a remote description, for a malformed candidate or one of an unknown m-section. */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || !candidate.sdp.replaceFirst("^a=", "").startsWith("candidate:")) return false;
            boolean known = false;
            for (Section s : remoteSections) known |= s.mid.equals(candidate.sdpMid) || s.index == candidate.sdpMLineIndex;
            if (!known) return false;
            remoteCandidates.add(candidate);
        }
        factory.post(this::checkConnected);
        return true;
    }

    public synchronized boolean removeIceCandidates(IceCandidate[] candidates) {
        if (closed || remoteDescription == null) return false;
        remoteCandidates.removeAll(Arrays.asList(candidates));
        return true;
    }

    /** Uses a receive-only transceiver of the same kind (made by a remote offer) if there is one. */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        track.checkAlive();
        RtpTransceiver use = null;
        for (RtpTransceiver t : transceivers) {
            if (closed || t.getSender().track() == track) throw new IllegalStateException("C++ addTrack failed.");
            if (use == null && !t.send && t.kind.equals(track.kind())) use = t;
        }
        if (use == null) use = newTransceiver(track.kind());
        use.send = true;
        use.getSender().setTrack(track, false);
        use.getSender().setStreams(streamIds);
        return use.getSender();
    }

    /**
     * Closes like the real call: the observer hears the CLOSED states (this blocks until they are delivered),
     * then nothing more. Then frees senders and receivers; the receivers dispose the remote tracks (the local
     * ones stay).
     */
    public void dispose() {
        List<RtpTransceiver> list;
        synchronized (this) {
            closed = true;
            list = new ArrayList<>(transceivers);
            transceivers.clear();
        }
        factory.postAndWait(() -> {
            if (observerGone) return;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
            observerGone = true;
        });
        for (RtpTransceiver t : list) t.dispose();
    }

    // ---- internals ----

    private RtpTransceiver newTransceiver(String kind) {
        RtpTransceiver t = new RtpTransceiver(kind);
        transceivers.add(t);
        return t;
    }

    private String buildOffer() {
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            if (t.mid == null) t.mid = Integer.toString(transceivers.indexOf(t));
            mids.add(t.mid);
            boolean video = t.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND);
            section(body, t, video ? "96 98 100" : "111", "actpass", t.send, true, video ? VIDEO_CODECS : AUDIO_CODECS);
        }
        return header(mids) + body;
    }

    /** Mirrors the offer's m-sections with the codecs known here, in the offer's order. */
    private String buildAnswer() {
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (Section s : remoteSections) {
            RtpTransceiver t = transceiverFor(s.mid);
            List<String> payloads = new ArrayList<>();
            StringBuilder codecs = new StringBuilder();
            for (String pt : s.payloads) {
                String name = s.codecs.get(pt);
                if (name == null || !KNOWN_CODECS.contains(name.toUpperCase())) continue;
                payloads.add(pt);
                for (String line : s.lines) {
                    if (line.startsWith("a=rtpmap:" + pt + " ") || line.startsWith("a=fmtp:" + pt + " ")) codecs.append(line).append("\r\n");
                }
            }
            mids.add(s.mid);
            section(body, t, payloads.isEmpty() ? "0" : String.join(" ", payloads), "active",
                    t.send && s.receives(), s.sends(), codecs.toString());
        }
        return header(mids) + body;
    }

    private String header(List<String> mids) {
        return "v=0\r\no=- " + Math.abs((long) hashCode()) + " " + (sdpVersion++) + " IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\na=msid-semantic: WMS\r\n";
    }

    private void section(StringBuilder b, RtpTransceiver t, String payloads, String setup, boolean send, boolean recv, String codecs) {
        // The fingerprint is the ufrag in upper case split into colon-separated pairs (ufrag
        // 1a2b3c4d gives 1A:2B:3C:4D), not the SHA-256 digest of a DTLS certificate that the real
        // engine writes.
        b.append("m=").append(t.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payloads)
                .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=fingerprint:sha-256 ").append(String.join(":", ufrag.toUpperCase().split("(?<=\\G..)")))
                .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(t.mid).append("\r\na=")
                .append(send ? (recv ? "sendrecv" : "sendonly") : recv ? "recvonly" : "inactive").append("\r\n");
        MediaStreamTrack track = t.getSender().track();
        if (send && track != null) {
            List<String> streams = t.getSender().getStreams();
            b.append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ').append(track.trackId).append("\r\n");
        }
        b.append("a=rtcp-mux\r\n").append(codecs);
    }

    private RtpTransceiver transceiverFor(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private void apply(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        List<RtpTransceiver> remoteTracks = new ArrayList<>();
        String error;
        SignalingState before, after;
        boolean gather;
        synchronized (this) {
            before = signalingState;
            error = applyLocked(sdp, local, remoteTracks);
            after = signalingState;
            gather = error == null && local && !gathered;
            if (gather) gathered = true;
        }
        if (error != null) {
            sdpObserver.onSetFailure("Failed to set " + (local ? "local " : "remote ")
                    + (sdp == null ? "" : sdp.type.canonicalForm() + " ") + "sdp: " + error);
            return;
        }
        if (after != before && !observerGone) observer.onSignalingChange(after);
        for (RtpTransceiver t : remoteTracks) {
            if (observerGone) break;
            observer.onTrack(t);
        }
        sdpObserver.onSetSuccess();
        if (gather) gatherCandidates();
        checkConnected();
    }

    private String applyLocked(SessionDescription sdp, boolean local, List<RtpTransceiver> remoteTracks) {
        if (closed) return "Called in wrong state: closed";
        if (sdp == null || sdp.description == null) return "SessionDescription is NULL.";
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        SignalingState sent = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState received = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (offer ? signalingState != SignalingState.STABLE && signalingState != sent : signalingState != received) {
            return "Called in wrong state: " + signalingState.name().toLowerCase().replace('_', '-');
        }
        List<Section> sections = Section.parse(sdp.description);
        if (sections == null) return "Failed to parse SessionDescription. " + sdp.description;
        for (Section s : sections) {
            RtpTransceiver t = transceiverFor(s.mid);
            if (t == null && !local && offer) {
                // The offer's section takes an unassigned transceiver of its kind, else a receive-only one.
                for (RtpTransceiver c : transceivers) if (t == null && c.mid == null && c.kind.equals(s.kind)) t = c;
                if (t == null) t = newTransceiver(s.kind);
                t.mid = s.mid;
            }
            if (t == null) return "The m-section with mid " + s.mid + " matches no transceiver.";
            if (!local && s.sends() && t.getReceiver().track() == null) {
                t.getReceiver().startRemoteTrack(s.trackId != null ? s.trackId : "remote-" + s.kind + s.mid);
                remoteTracks.add(t);
            }
        }
        if (local) localDescription = sdp;
        else {
            remoteSections = sections;
            remoteDescription = sdp;
        }
        // A PRANSWER or ROLLBACK takes the answer path here: a PRANSWER ends in STABLE, where the
        // real engine moves to have-local-pranswer or have-remote-pranswer, and a rollback must
        // meet the answer's state check instead of undoing the pending offer.
        signalingState = offer ? sent : SignalingState.STABLE;
        return null;
    }

    private void gatherCandidates() {
        List<IceCandidate> list = new ArrayList<>();
        synchronized (this) {
            for (Section s : Section.parse(localDescription.description)) {
                int n = s.index + 1;
                list.add(new IceCandidate(s.mid, s.index, "candidate:" + (1000 + n) + " 1 udp 2122260223 " + ufrag + "-" + n
                        + ".local " + (50000 + n) + " typ host generation 0 ufrag " + ufrag + " network-id 1"));
            }
        }
        if (observerGone) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate c : list) observer.onIceCandidate(c);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void checkConnected() {
        synchronized (this) {
            if (closed || connected || localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) return;
            connected = true;
        }
        if (observerGone) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** One m-section of an SDP text. */
    private static final class Section {
        int index;
        String kind;
        String mid;
        String trackId;
        String dir = "sendrecv";
        final List<String> payloads = new ArrayList<>();
        final Map<String, String> codecs = new HashMap<>();
        final List<String> lines = new ArrayList<>();

        static List<Section> parse(String sdp) {
            if (!sdp.startsWith("v=0")) return null;
            List<Section> list = new ArrayList<>();
            Section s = null;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    String[] p = line.substring(2).split(" ");
                    if (p.length < 4) return null;
                    s = new Section();
                    s.index = list.size();
                    s.kind = p[0];
                    s.mid = Integer.toString(s.index);
                    s.payloads.addAll(Arrays.asList(p).subList(3, p.length));
                    list.add(s);
                } else if (s != null) {
                    s.lines.add(line);
                    if (line.startsWith("a=mid:")) s.mid = line.substring(6);
                    else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) s.dir = line.substring(2);
                    else if (line.startsWith("a=msid:") && line.split(" ").length > 1) s.trackId = line.split(" ")[1];
                    else if (line.startsWith("a=rtpmap:")) {
                        String[] p = line.substring(9).split("[ /]");
                        if (p.length > 1) s.codecs.put(p[0], p[1]);
                    }
                }
            }
            return list;
        }

        boolean sends() {
            return dir.equals("sendrecv") || dir.equals("sendonly");
        }

        boolean receives() {
            return dir.equals("sendrecv") || dir.equals("recvonly");
        }
    }
}
