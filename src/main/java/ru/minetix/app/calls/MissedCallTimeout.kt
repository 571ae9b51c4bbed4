/*
 * After 45 seconds, ends a call still ringing as INCOMING with code 1, marking it missed; answered
 * or ended calls are left alone.
 */
package ru.minetix.app.calls

import kotlinx.coroutines.delay

private class MissedCallTimeout(private val manager: CallManager) {
    suspend operator fun invoke() {
        delay(45_000)
        if (manager._state.value.phase == CallPhase.INCOMING) {
            manager.finish(1, "Пропущенный")
        }
    }
}
