/*
 * Resets a stored message's attachment state to uploading, passing progress through.
 */
package ru.minetix.app.chat

import ru.minetix.app.db.AttachmentState
import ru.minetix.app.db.MessageEntity

internal suspend fun Messenger.markAttachmentPending(m: MessageEntity, progress: Int) =
    chat.setAttachmentState(m.id, AttachmentState.UPLOADING, progress)
