/*
 * Turns WebRTC's callback-based creation of an offer or answer into a suspending result: success
 * resumes with the SessionDescription, failure throws IllegalStateException.
 */
package ru.minetix.app.calls

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// === SDP / ICE ===
private class CreateSdpObserver(private val c: CancellableContinuation<SessionDescription>) : SdpObserver {
    /**
     * The isActive check skips resuming once the coroutine has been cancelled or already resumed.
     */
    override fun onCreateSuccess(d: SessionDescription) { if (c.isActive) c.resume(d) }
    override fun onCreateFailure(e: String?) { if (c.isActive) c.resumeWithException(IllegalStateException("SDP: $e")) }
    /**
     * Set-description callbacks stay empty; SetSdpObserver covers those.
     */
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String?) {}
}
