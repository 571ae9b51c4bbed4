/*
 * Stand-in for org.webrtc.RtpReceiver (Android WebRTC): the receiving side of a transceiver and its
 * remote track.
 */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
