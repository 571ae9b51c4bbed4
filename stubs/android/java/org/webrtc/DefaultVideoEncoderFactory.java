/*
 * Stand-in for org.webrtc.DefaultVideoEncoderFactory (Android WebRTC); no codec runs here.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
