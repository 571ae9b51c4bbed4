/*
 * Stand-in for org.webrtc.SdpObserver (Android WebRTC): results of creating and applying session
 * descriptions.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
