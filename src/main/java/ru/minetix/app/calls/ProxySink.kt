/*
 * Forwards WebRTC video frames to a replaceable target sink, and drops them while no target is
 * set.
 */
package ru.minetix.app.calls

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Передаёт кадры текущей цели, которую можно заменить или убрать. */
private class ProxySink : VideoSink {
    @Volatile var target: VideoSink? = null
    override fun onFrame(frame: VideoFrame) {
        target?.onFrame(frame)
    }
}
