/*
 * Feeds call signals from a messenger flow into CallManager, running each one on the manager's rtc
 * context so signal handling stays on that context.
 */
package ru.minetix.app.calls

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import ru.minetix.app.chat.Messenger

// === менеджер ===

private class SignalCollector(private val manager: CallManager) : FlowCollector<Messenger.CallSignal> {
    override suspend fun emit(value: Messenger.CallSignal) {
        withContext(manager.rtc) {
            // A signal that throws is only logged, so one bad signal does not cancel the whole
            // flow collection.
            runCatching { manager.onSignal(value) }
                .onFailure { Log.w("Calls", "сигнал: ${it.message}") }
        }
    }
}
