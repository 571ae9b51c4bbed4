/*
 * Saves an outgoing message with its one attachment to the local chat database, updates the
 * conversation summary, and then sends the message on a background coroutine. preview builds the
 * short text for both the chat list and reply quotes.
 */
package ru.minetix.app.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ChatDb
import ru.minetix.app.db.MessageEntity

class Messenger(context: Context) {

    private val appCtx = context.applicationContext
    private val chat = ChatDb.get(appCtx).chat()

    /**
     * With SupervisorJob, one failed send does not cancel the scope or the other sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Сохраняет подготовленное исходящее (текст + вложение) и отправляет. */
    private suspend fun sendPrepared(
        peerId: String, id: ByteArray, att: AttachmentEntity,
        caption: String, quote: MessageEntity? = null,
    ) {
        val now = System.currentTimeMillis()
        val msg = MessageEntity(
            hex(id), peerId, true, caption, now, null, 0,
            replyToId = quote?.id,                       // цитата
            replyToText = quote?.let { preview(it.text, chat.attachment(it.id)) }?.take(200),
            replyToOutgoing = quote?.outgoing,
        )
        chat.putAttachment(att)
        chat.insertMessage(msg)
        touchConversation(peerId, preview(caption, att), now, incoming = false)
        // This runs only after the local writes, and sendPrepared returns without waiting for the
        // send to finish.
        scope.launch { sendViaRelay(msg) }
    }

    /** Краткий текст для списка чатов. */
    fun preview(text: String, att: AttachmentEntity?): String {
        if (att == null) return text
        // Kinds 1 to 4 have fixed labels, and any other kind falls back to the file label.
        val base = when (att.kind) {
            1 -> "📷 Фото"
            2 -> "🎬 Видео"
            3 -> "🎤 Голосовое"
            4 -> "🎵 " + (att.fileName ?: "Аудио")
            else -> "📎 " + (att.fileName ?: "Файл")
        }
        // A blank caption gives just the label; kind 4 with no fileName and text "x" gives "🎵
        // Аудио · x".
        return if (text.isBlank()) base else "$base · $text"
    }

}
