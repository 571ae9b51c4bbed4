package ru.minetix.app.ui.chat

import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.MessageEntity

/** Сообщение вместе со свернутыми реакциями и (возможным) вложением. */
data class MessageItem(
    val m: MessageEntity,
    val reactions: Map<String, Int>,
    val myReaction: String?,
    val att: AttachmentEntity? = null,
)
