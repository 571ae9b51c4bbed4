/*
 * Stand-in for org.webrtc.DataChannel (Android WebRTC); named only in PeerConnection.Observer.
 */
package org.webrtc;

public class DataChannel {
}
