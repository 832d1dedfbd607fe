// Stand-in for org.webrtc.RtpSender (stream-webrtc-android 1.3.10), a wrapper of a native sender. Here
// it keeps its track, stream ids and RTP parameters (one encoding); setParameters takes only parameters
// from the latest getParameters, as the real one checks the transaction id.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpSender {
    private volatile MediaStreamTrack track;
    private volatile List<String> streamIds = Collections.emptyList();
    private RtpParameters.Encoding encoding = new RtpParameters.Encoding(null, true, null);
    private String transactionId = "";

    RtpSender() {
    }

    /** The PeerConnection gives a sender only a track of its transceiver's kind. */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setStreams(List<String> streamIds) {
        this.streamIds = new ArrayList<>(streamIds);
    }

    public List<String> getStreams() {
        return streamIds;
    }

    public synchronized boolean setParameters(RtpParameters parameters) {
        if (!transactionId.equals(parameters.transactionId) || parameters.encodings.size() != 1) return false;
        RtpParameters.Encoding e = parameters.encodings.get(0);
        if (e.maxBitrateBps != null && e.minBitrateBps != null && e.maxBitrateBps < e.minBitrateBps) return false;
        encoding = copy(e);
        return true;
    }

    public synchronized RtpParameters getParameters() {
        transactionId = UUID.randomUUID().toString();
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(copy(encoding));
        return new RtpParameters(transactionId, RtpParameters.DegradationPreference.BALANCED,
                new RtpParameters.Rtcp("", true), new ArrayList<>(), encodings, new ArrayList<>());
    }

    /** The track is the caller's (shared local tracks stay alive). */
    public void dispose() {
        track = null;
    }

    private static RtpParameters.Encoding copy(RtpParameters.Encoding e) {
        return new RtpParameters.Encoding(e.rid, e.active, e.bitratePriority, e.networkPriority, e.maxBitrateBps,
                e.minBitrateBps, e.maxFramerate, e.numTemporalLayers, e.scaleResolutionDownBy, e.scalabilityMode,
                e.ssrc, e.adaptiveAudioPacketTime);
    }
}
