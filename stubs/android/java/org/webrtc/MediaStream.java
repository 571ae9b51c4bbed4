/*
 * Stand-in for org.webrtc.MediaStream (Android WebRTC); named only in PeerConnection.Observer.
 */
package org.webrtc;

public class MediaStream {
}
