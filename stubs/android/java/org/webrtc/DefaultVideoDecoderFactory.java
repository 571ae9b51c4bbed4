/*
 * Stand-in for org.webrtc.DefaultVideoDecoderFactory (Android WebRTC); no codec runs here.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
    }
}
