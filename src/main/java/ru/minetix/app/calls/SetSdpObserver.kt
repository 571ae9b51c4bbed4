/*
 * Suspends a coroutine until WebRTC confirms that a local or remote description was set; success
 * resumes with Unit, failure throws IllegalStateException carrying the error text.
 */
package ru.minetix.app.calls

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

private class SetSdpObserver(private val c: CancellableContinuation<Unit>) : SdpObserver {
    /**
     * Create callbacks are ignored here; CreateSdpObserver handles those.
     */
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetSuccess() { if (c.isActive) c.resume(Unit) }
    override fun onSetFailure(e: String?) { if (c.isActive) c.resumeWithException(IllegalStateException("SDP: $e")) }
}
