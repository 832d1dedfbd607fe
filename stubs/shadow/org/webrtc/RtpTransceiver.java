// Stand-in for org.webrtc.RtpTransceiver (stream-webrtc-android 1.3.10), a wrapper of a native
// transceiver: here its kind, mid, sender and receiver and whether it sends/receives, kept by the
// PeerConnection.
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    volatile String mid;
    boolean send;
    boolean recv = true;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(String kind, String mid) {
        this.kind = kind;
        this.mid = mid;
        this.sender = new RtpSender(kind);
        this.receiver = new RtpReceiver(kind);
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public void dispose() {
        sender.dispose();
        receiver.dispose();
    }
}
