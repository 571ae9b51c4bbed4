/*
 * Stand-in for org.webrtc.RtpTransceiver (Android WebRTC): handed to PeerConnection.Observer.onTrack
 * for each track the remote description announces.
 */
package org.webrtc;

public class RtpTransceiver {
    private final RtpReceiver receiver;

    RtpTransceiver(RtpReceiver receiver) {
        this.receiver = receiver;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
