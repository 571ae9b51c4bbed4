/*
 * Stand-in for org.webrtc.RendererCommon (Android WebRTC): renderer options named by the call
 * screen.
 */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }

    public interface RendererEvents {
    }
}
