/*
 * Callable that carries an ICE connection state change into CallManager.onIce and suspends until
 * it returns.
 */
package ru.minetix.app.calls

import org.webrtc.PeerConnection

internal class IceConnectionChangeAction(private val manager: CallManager, private val state: PeerConnection.IceConnectionState) {
    suspend operator fun invoke() { manager.onIce(state) }
}
