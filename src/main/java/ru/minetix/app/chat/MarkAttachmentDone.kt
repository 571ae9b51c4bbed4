/*
 * Sets the message's attachment state to 3, passing p through unchanged.
 */
package ru.minetix.app.chat

internal suspend fun Messenger.markAttachmentDone(messageId: String, p: Int) =
    chat.setAttachmentState(messageId, 3, p)
