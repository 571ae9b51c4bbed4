/*
 * Sets the message's attachment state to downloading, passing progress through unchanged.
 */
package ru.minetix.app.chat

import ru.minetix.app.db.AttachmentState

internal suspend fun Messenger.markAttachmentDownloading(messageId: String, progress: Int) =
    chat.setAttachmentState(messageId, AttachmentState.DOWNLOADING, progress)
