/*
 * Sets up the camera side of one viewer's peer connection. After the base class makes the
 * connection, createPeerConnection adds the shared video and audio tracks under one stream id.
 * createOffer starts negotiation through the base class's local observer, and changeLocalSdp
 * reorders the local description so the chosen codec is listed first. setVideoMaxBitrate can only
 * act once the video sender exists.
 */
package com.galdarix.scamera.webrtc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The camera's connection to one viewer: sends the shared local tracks and makes the offer,
 * preferring the requested video codec.
 */
public class CameraClient extends WebRtcClient {
    private static final String STREAM_ID = "ARDAMS";
    private final int fps;
    // Codec name, e.g. "H264" of "H264 Baseline" (baseline is the only H264 profile the factory offers).
    private final String codec;
    private final String viewerDeviceId;
    private final String viewerFirebaseId;
    private final long viewerSessionId;
    private RtpSender videoSender;

    public CameraClient(Context context, EglBase eglBase, PeerConnectionEvents events, int width, int height,
                        int fps, String sdpFormat, String viewerDeviceId, String viewerFirebaseId, long viewerSessionId) {
        super(events);
        this.fps = fps;
        // Keeps only the first word of the format, so "H264 Baseline" becomes "H264", the name
        // compared with each a=rtpmap entry.
        this.codec = sdpFormat.split(" ")[0];
        this.viewerDeviceId = viewerDeviceId;
        this.viewerFirebaseId = viewerFirebaseId;
        this.viewerSessionId = viewerSessionId;
    }

    public void createPeerConnection(VideoTrack videoTrack, AudioTrack audioTrack, PeerConnectionFactory factory) {
        // The base class may leave peerConnection null; then no tracks are added and later calls
        // return early.
        createPeerConnection(factory);
        if (peerConnection == null)
            return;
        // Both tracks share one stream id so the viewer receives them as one stream, and they must
        // be added before createOffer for the offer to carry their sections.
        List<String> streamIds = Collections.singletonList(STREAM_ID);
        videoSender = peerConnection.addTrack(videoTrack, streamIds);
        peerConnection.addTrack(audioTrack, streamIds);
    }

    public void createOffer() {
        if (peerConnection != null)
            peerConnection.createOffer(localObserver, new MediaConstraints());
    }

    /**
     * Caps the video encoding (kbps) at the capture frame rate.
     */
    public void setVideoMaxBitrate(int kbps) {
        if (peerConnection == null || videoSender == null)
            return;
        RtpParameters parameters = videoSender.getParameters();
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Converts to bits per second on every encoding, e.g. 1500 kbps becomes 1,500,000 bps;
            // the change only takes effect through setParameters below.
            encoding.maxBitrateBps = kbps * 1000;
            encoding.maxFramerate = fps;
        }
        if (!videoSender.setParameters(parameters))
            Log.w(TAG, "setVideoMaxBitrate failed");
    }

    public String getTargetDeviceId() {
        return viewerDeviceId;
    }

    public String getTargetFirebaseId() {
        return viewerFirebaseId;
    }

    public long getTargetSessionId() {
        return viewerSessionId;
    }

    /** Moves the payload types of the preferred codec to the front of the video m-line. */
    @Override
    protected String changeLocalSdp(String sdp) {
        String[] lines = sdp.split("\r\n");
        int mLine = -1;
        boolean video = false;
        List<String> preferred = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=")) {
                // Only the first video m-line is tracked; any later m-line switches collection
                // off, so rtpmap lines of other sections are ignored.
                video = mLine < 0 && lines[i].startsWith("m=video ");
                if (video)
                    mLine = i;
            } else if (video && lines[i].startsWith("a=rtpmap:")) {
                // a=rtpmap:<payload> <codec>/<clock rate>
                String[] map = lines[i].substring(9).split("[ /]");
                if (map.length > 1 && map[1].equalsIgnoreCase(codec))
                    preferred.add(map[0]);
            }
        }
        if (mLine < 0 || preferred.isEmpty())
            return sdp;
        String[] parts = lines[mLine].split(" ");
        List<String> order = new ArrayList<>();
        // The first three fields (media, port, protocol) are kept, the preferred payload types are
        // inserted at field 3, and their old places are skipped. Example: "m=video 9
        // UDP/TLS/RTP/SAVPF 96 97 98" with H264 on 98 becomes "m=video 9 UDP/TLS/RTP/SAVPF 98 96
        // 97".
        for (int i = 0; i < parts.length; i++) {
            if (i == 3)
                order.addAll(preferred);
            if (i < 3 || !preferred.contains(parts[i]))
                order.add(parts[i]);
        }
        lines[mLine] = TextUtils.join(" ", order);
        // Splitting dropped the closing line break, so it is added back.
        return TextUtils.join("\r\n", lines) + "\r\n";
    }
}
