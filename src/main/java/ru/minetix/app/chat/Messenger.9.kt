/*
 * Deletes a whole chat or a single message from local storage, optionally first sending the peer a
 * message about it. Both public paths end in wipe, which removes stored files, attachment rows,
 * reactions and message rows. After that, the conversation row is rewritten so its preview matches
 * the newest message still left.
 */
package ru.minetix.app.chat

import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.media.Attachments
import ru.minetix.app.proto.Content
import ru.minetix.app.proto.DataMessage
import ru.minetix.app.proto.DeleteMessage

class Messenger(
    internal val chat: ChatDao,
    private val attachments: Attachments,
) {

    /** Удаляет сообщения вместе с файлами, вложениями и реакциями, пачками по 500. */
    private suspend fun wipe(ids: List<String>) {
        // Within each batch, files and dependent rows are removed before the message rows. For
        // example, 1,200 ids run as batches of 500, 500 and 200.
        for (part in ids.chunked(500)) {
            attachments.deleteFiles(part)
            chat.deleteAttachments(part)
            chat.deleteReactions(part)
            chat.deleteMessages(part)
        }
    }

    private suspend fun wipeChat(peerId: String, before: Long) {
        val ids = chat.messageIdsOfPeer(peerId, before)
        wipe(ids)
        // When no messages remain, the conversation and its call records are dropped instead of
        // updated.
        if (chat.messageCount(peerId) == 0) {
            chat.deleteConversation(peerId)
            chat.deleteCallsOf(peerId)
            return
        }
        // Otherwise the preview is rebuilt from the newest remaining message and unread is reset
        // to 0. A null last message gives a null preview here.
        val last = chat.lastMessage(peerId)
        // Without a conversation row, nothing is written.
        val conversation = chat.conversation(peerId) ?: return
        chat.putConversation(
            conversation.copy(
                preview = last?.let { preview(it.text, chat.attachment(it.id)) },
                unread = 0,
            ),
        )
    }

    /**
     * Удалить чат полностью. forBoth — не просто у себя, а у собеседника тоже.
     */
    suspend fun deleteChat(peerId: String, forBoth: Boolean) {
        val now = System.currentTimeMillis()
        if (forBoth) {
            // The end-session message goes out before anything is deleted locally.
            deliver(
                peerId,
                Content(
                    data = DataMessage(
                        messageId = newMessageId(),
                        timestamp = now,
                        profileKey = myProfileKey(),
                        isEndSession = true,
                    ),
                ),
                false,
                false,
            )
        }
        // Passes the largest possible before value, so no smaller cutoff applies.
        wipeChat(peerId, Long.MAX_VALUE)
    }

    /**
     * Удалить сообщение. forBoth — отправить собеседнику запрос на удаление этого сообщения.
     */
    suspend fun deleteMessage(m: MessageEntity, forBoth: Boolean) {
        if (forBoth) {
            deliver(
                m.peerId,
                Content(
                    data = DataMessage(
                        messageId = newMessageId(),
                        timestamp = System.currentTimeMillis(),
                        profileKey = myProfileKey(),
                        delete = DeleteMessage(target = unhex(m.id)),
                    ),
                ),
                false,
                false,
            )
        }
        // Unlike wipeChat, this keeps the conversation even when it is empty and leaves unread
        // unchanged. A missing last message gives an empty preview rather than null.
        wipe(listOf(m.id))
        val last = chat.lastMessage(m.peerId)
        val conversation = chat.conversation(m.peerId) ?: return
        chat.putConversation(
            conversation.copy(
                preview = last?.let { preview(it.text, chat.attachment(it.id)) } ?: "",
            ),
        )
    }

}
