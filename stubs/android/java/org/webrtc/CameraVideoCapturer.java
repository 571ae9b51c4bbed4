/*
 * Stand-in for org.webrtc.CameraVideoCapturer (Android WebRTC): a camera capturer, as
 * Camera2Enumerator makes it.
 */
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
    }

    void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();

    void switchCamera(CameraSwitchHandler handler);
}
