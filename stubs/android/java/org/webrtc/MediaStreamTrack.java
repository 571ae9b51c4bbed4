/*
 * Stand-in for org.webrtc.MediaStreamTrack (Android WebRTC): a local or remote audio or video track
 * that can be enabled, disabled and disposed. No media flows through it here.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    String id() { return id; }

    String kind() { return kind; }

    public synchronized boolean enabled() {
        check();
        return enabled;
    }

    public synchronized boolean setEnabled(boolean enable) {
        check();
        enabled = enable;
        return true;
    }

    public synchronized void dispose() {
        check();
        disposed = true;
    }

    private void check() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
