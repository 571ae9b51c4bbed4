/*
 * Stand-in for org.webrtc.VideoFrame (Android WebRTC). No camera or decoder runs here, so no frame
 * is ever made; the type is what VideoSink names.
 */
package org.webrtc;

public class VideoFrame {
}
