/*
 * Stand-in for org.webrtc.EglBase (Android WebRTC): the shared GL context renderers and codecs are
 * set up on. Nothing draws here, so the context is only a token passed around.
 */
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    static EglBase create() {
        Context context = new Context() {};
        return () -> context;
    }

    Context getEglBaseContext();
}
