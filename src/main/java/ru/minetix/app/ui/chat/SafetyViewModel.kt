/*
 * Loads the peer's safety number into a state flow and lets the user accept the peer's identity
 * key.
 */
package ru.minetix.app.ui.chat

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.minetix.app.chat.Messenger

/** Номер безопасности собеседника: загрузка номера и подтверждение его ключа. */
@HiltViewModel
class SafetyViewModel @Inject constructor(
    saved: SavedStateHandle,
    private val messenger: Messenger,
) : ViewModel() {

    /**
     * Construction throws if the "peerId" argument is absent.
     */
    val peerId: String = checkNotNull(saved["peerId"])
    val number = MutableStateFlow<String?>(null)

    fun load() {
        viewModelScope.launch {
            // Any failure becomes an empty string, so null means not loaded yet and empty means
            // unavailable.
            number.value = runCatching { messenger.safetyNumber(peerId) }.getOrNull().orEmpty()
        }
    }

    /** Принимает ключ собеседника и затем вызывает [onDone]. */
    fun confirm(onDone: () -> Unit) {
        // onDone runs only after acceptIdentity returns; if it throws, onDone is skipped.
        viewModelScope.launch {
            runCatching { messenger.acceptIdentity(peerId) }.onSuccess { onDone() }
        }
    }
}
