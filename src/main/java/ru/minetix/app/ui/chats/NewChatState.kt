package ru.minetix.app.ui.chats

import ru.minetix.app.net.Profile

/** Состояние поиска собеседника для нового чата. */
data class NewChatState(
    val query: String = "",
    val loading: Boolean = false,
    val result: Profile? = null,
    val error: String? = null,
)
