// Stand-in for org.webrtc.RtpTransceiver (stream-webrtc-android 1.3.10), a wrapper of a native
// transceiver: here its kind, mid, sender and receiver and whether it sends (it always receives), kept
// by the PeerConnection.
package org.webrtc;

public class RtpTransceiver {
    final String kind;
    volatile String mid;
    boolean send;
    private final RtpSender sender;
    private final RtpReceiver receiver;

    RtpTransceiver(String kind) {
        this.kind = kind;
        this.sender = new RtpSender();
        this.receiver = new RtpReceiver(kind);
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
