/*
 * Stand-in for org.webrtc.CapturerObserver (Android WebRTC): where a capturer would deliver its
 * frames; a type only, as no camera runs here.
 */
package org.webrtc;

public interface CapturerObserver {
}
