/*
 * Stand-in for org.webrtc.AudioTrack (Android WebRTC): an audio MediaStreamTrack.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
