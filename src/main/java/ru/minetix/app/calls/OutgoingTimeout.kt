/*
 * After 45 seconds with the call still OUTGOING, sends hangup code 4 to the peer, then finishes
 * locally with code 3, "no answer".
 */
package ru.minetix.app.calls

import kotlinx.coroutines.delay

private class OutgoingTimeout(private val manager: CallManager) {
    suspend operator fun invoke() {
        delay(45_000)
        if (manager._state.value.phase == CallPhase.OUTGOING) {
            manager.sendHangup(4)
            manager.finish(3, "Нет ответа")
        }
    }
}
