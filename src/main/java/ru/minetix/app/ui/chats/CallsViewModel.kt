/*
 * Joins the call log with the conversations to give each call a display name. When either flow
 * emits, the whole list is rebuilt.
 */
package ru.minetix.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.title

/**
 * «Звонки» — журнал звонков с именами собеседников.
 *
 * Имена берём через title() беседы.
 */
@HiltViewModel
class CallsViewModel @Inject constructor(chat: ChatDao) : ViewModel() {

    /**
     * Holds an empty list until both flows have emitted.
     */
    val rows: StateFlow<List<CallRow>> =
        combine(chat.calls(), chat.conversations()) { calls, conversations ->
            // Карта peerId → имя, чтобы не искать беседу для каждой строки.
            val titles = conversations.associate { it.peerId to it.title() }
            // A call whose peer has no conversation gets the fallback name. If two conversations
            // share a peerId, the later one's title wins.
            calls.map { CallRow(it, titles[it.peerId] ?: "Собеседник") }
        }
            // Подписку держим ещё 5 с после ухода последнего подписчика.
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
