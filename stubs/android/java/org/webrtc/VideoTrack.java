/*
 * Stand-in for org.webrtc.VideoTrack (Android WebRTC): a video MediaStreamTrack. No camera or
 * decoder runs here, so no frame ever reaches the sinks added to it.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
    }
}
