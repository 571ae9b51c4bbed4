/*
 * Stand-in for org.webrtc.MediaConstraints (Android WebRTC); the calls code passes it empty.
 */
package org.webrtc;

public class MediaConstraints {
}
