/*
 * Stand-in for org.webrtc.VideoSource (Android WebRTC): the source a camera capturer feeds; no
 * camera runs here.
 */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
