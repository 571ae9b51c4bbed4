/*
 * Stand-in for org.webrtc.AudioSource (Android WebRTC): the microphone source of an audio track;
 * no audio device runs here.
 */
package org.webrtc;

public class AudioSource {
    public void dispose() {
    }
}
