/*
 * Stand-in for org.webrtc.VideoSink (Android WebRTC): a receiver of video frames.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
