package ru.minetix.app.ui.chats

import ru.minetix.app.db.CallEntity

/** Звонок + имя собеседника для экрана звонков. */
data class CallRow(val call: CallEntity, val title: String)
