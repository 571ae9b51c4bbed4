/*
 * Backs the settings screen with one state flow that the UI observes. Privacy toggles, the
 * registration PIN, sessions and blocks go through the server. Read receipts and typing are stored
 * only in local prefs. Call load() first, because the server-backed fields keep their defaults
 * until it runs.
 */
package ru.minetix.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minetix.app.chat.Messenger
import ru.minetix.app.data.Prefs
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.BlockedUser
import ru.minetix.app.net.SessionInfo
import ru.minetix.app.net.MinetixApi

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val api: MinetixApi,
    private val prefs: Prefs,
    private val messenger: Messenger,
) : ViewModel() {

    /**
     * Only the local toggles are read from prefs here; everything else starts at the SettingsState
     * defaults.
     */
    val state = MutableStateFlow(SettingsState(readReceipts = prefs.readReceipts, typing = prefs.typing))

    fun load() {
        viewModelScope.launch {
            // Each request fails on its own, so a sessions failure still shows privacy data. Only
            // a missing privacy result sets the offline message, and it also keeps the previous
            // toggle values.
            val privacy = runCatching { api.privacy() }.getOrNull()
            val sessions = runCatching { api.sessions() }.getOrDefault(emptyList())
            val blocked = runCatching { api.blocks() }.getOrDefault(emptyList())
            state.update {
                it.copy(
                    discoverable = privacy?.discoverableByPhone ?: it.discoverable,
                    showLastSeen = privacy?.showLastSeen ?: it.showLastSeen,
                    pinOn = privacy?.registrationLock ?: it.pinOn,
                    sessions = sessions,
                    blocked = blocked,
                    statusMsg = if (privacy == null) "Нет связи с сервером" else null,
                    loaded = true,
                )
            }
        }
    }

    // Runs a server action, turning failures into a status message.
    private fun run(block: suspend () -> Unit) {
        // Each action runs in its own coroutine, so nothing is thrown to the caller. An
        // ApiException shows its own message, and any other failure shows a generic one.
        viewModelScope.launch {
            try {
                block()
            } catch (e: ApiException) {
                state.update { it.copy(statusMsg = e.message) }
            } catch (e: Exception) {
                state.update { it.copy(statusMsg = "Не удалось — проверьте связь") }
            }
        }
    }

    fun setDiscoverable(v: Boolean) = run {
        // The toggle takes the value the server returns, not v, so on failure the UI keeps the old
        // state.
        val r = api.setPrivacy(discoverableByPhone = v)
        state.update { it.copy(discoverable = r.discoverableByPhone) }
    }

    fun setShowLastSeen(v: Boolean) = run {
        val r = api.setPrivacy(showLastSeen = v)
        state.update { it.copy(showLastSeen = r.showLastSeen) }
    }

    fun setReadReceipts(v: Boolean) {
        // Stored locally only, with no server call.
        prefs.readReceipts = v
        state.update { it.copy(readReceipts = v) }
    }

    fun setTyping(v: Boolean) {
        prefs.typing = v
        state.update { it.copy(typing = v) }
    }

    fun setPin(pin: String) = run {
        api.setPin(pin)
        state.update { it.copy(pinOn = true, statusMsg = "PIN регистрации включён. Запомните его.") }
    }

    fun clearPin(pin: String) = run {
        api.clearPin(pin)
        state.update { it.copy(pinOn = false, statusMsg = "PIN регистрации выключен") }
    }

    fun revoke(s: SessionInfo) = run {
        api.revokeSession(s.id)
        // The session is removed locally only after the server call succeeds, matching it by id.
        state.update { it.copy(sessions = it.sessions.filterNot { x -> x.id == s.id }, statusMsg = "Сеанс завершён") }
    }

    fun unblock(b: BlockedUser) = run {
        messenger.setBlocked(b.accountId, false)
        state.update { it.copy(blocked = it.blocked.filterNot { x -> x.accountId == b.accountId }) }
    }
}
