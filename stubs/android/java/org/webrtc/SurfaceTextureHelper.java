/*
 * Stand-in for org.webrtc.SurfaceTextureHelper (Android WebRTC): the texture a camera captures into;
 * no camera or GL runs here.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
