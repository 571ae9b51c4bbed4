/*
 * Resets a stored message's attachment state to 0, passing p through.
 */
package ru.minetix.app.chat

import ru.minetix.app.db.MessageEntity

internal suspend fun Messenger.markAttachmentPending(m: MessageEntity, p: Int) =
    chat.setAttachmentState(m.id, 0, p)
