/*
 * Wraps one local ICE candidate as a callable that passes it to CallManager.queueLocal.
 */
package ru.minetix.app.calls

import org.webrtc.IceCandidate

internal class LocalCandidateAction(private val manager: CallManager, private val candidate: IceCandidate) {
    operator fun invoke() { manager.queueLocal(candidate) }
}
