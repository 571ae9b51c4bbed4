/*
 * Presents chat-list screen state to the UI. The session and connection state pass straight
 * through from SessionManager and ChatConnection. The DAO's conversation flow becomes a StateFlow
 * that starts as an empty list. Deleting a chat and logging out both run in viewModelScope. A
 * failed deletion shows up as text in notice, and loggingOut blocks a second logout until the
 * first one finishes.
 */
package ru.minetix.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.LinkState
import ru.minetix.app.chat.Messenger
import ru.minetix.app.data.SessionManager
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.secure.Session

/** Список чатов: выход и удаление чата. */
@HiltViewModel
class ChatsViewModel @Inject constructor(
    private val sessions: SessionManager,
    chat: ChatDao,
    connection: ChatConnection,
    private val messenger: Messenger,
) : ViewModel() {

    val session: StateFlow<Session?> = sessions.session

    /** Состояние соединения. */
    val link: StateFlow<LinkState> = connection.state

    /** Диалоги из базы; поток держится ещё 5 с после ухода последнего подписчика. */
    val conversations: StateFlow<List<ConversationEntity>> =
        chat.conversations().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Защита от повторного нажатия, пока выход ещё идёт. */
    val loggingOut = MutableStateFlow(false)

    /** Короткое сообщение, например «нет связи». */
    val notice = MutableStateFlow<String?>(null)

    fun deleteChat(peerId: String, forBoth: Boolean) {
        viewModelScope.launch {
            runCatching { messenger.deleteChat(peerId, forBoth) }
                .onFailure {
                    // Any exception from deleteChat ends up here. Deleting for both sides gets a
                    // message that blames the lost connection, and a local delete gets a generic
                    // one.
                    notice.value = if (forBoth) {
                        "Не удалось удалить у собеседника — нет связи. Попробуйте позже."
                    } else {
                        "Не удалось удалить"
                    }
                }
        }
    }

    fun logout(onDone: () -> Unit) {
        if (loggingOut.value) return
        // The flag is set before the coroutine launches, so a repeat tap returns at the check
        // above, even before logout starts.
        loggingOut.value = true
        viewModelScope.launch {
            sessions.logout()
            loggingOut.value = false
            // onDone runs only after sessions.logout() returns normally and the flag has been
            // cleared.
            onDone()
        }
    }
}
