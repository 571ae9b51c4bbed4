/*
 * Turns one incoming data message from a peer into local database changes: a reaction, a chat
 * wipe, deletion of one of the peer's own messages, or a new text or attachment message. For a new
 * message the row is inserted first, and only a row that was not already there goes on to store
 * its attachment, update the conversation, emit an incoming event, possibly start a download and
 * send a receipt. openPeer, together with app visibility, decides whether the message counts as
 * read at once, and the typing map loses the sender's entry.
 */
package ru.minetix.app.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.ReactionEntity
import ru.minetix.app.proto.AttachmentPointer
import ru.minetix.app.proto.DataMessage
import ru.minetix.app.push.AppVisibility

/**
 * Downloads are launched on the given scope, so they keep running after the onData call that
 * started them returns.
 */
class Messenger(
    internal val chat: ChatDao,
    private val scope: CoroutineScope,
) {

    /** Диалог, открытый сейчас на экране чата (для прочтений и «в прочитанное»). */
    private val openPeer = MutableStateFlow<String?>(null)

    /** Поток новых входящих сообщений. */
    private val _incoming = MutableSharedFlow<Incoming>(extraBufferCapacity = 32)

    /** peerId → когда последний раз пришло «печатает». */
    private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())

    // ---- приём ----

    private suspend fun onData(from: String, d: DataMessage, serverTs: Long) {
        // ключ профиля отправителя принимаем только длиной 32 байта
        d.profileKey?.takeIf { it.size == 32 }?.let { rememberProfileKey(from, it) }
        val me = myId()
        // A reaction is handled on its own, so any text or attachment in the same message is
        // ignored; a missing target id or emoji drops it silently.
        d.reaction?.let { r ->
            val mid = hex(r.targetMessageId ?: return) ?: return
            if (r.remove) chat.removeReaction(mid, from)
            else chat.putReaction(ReactionEntity(mid, from, r.emoji ?: return))
            return
        }
        // «Очистить чат» — стереть всё до метки отправки (или серверной, если её нет).
        if (d.clearChat) {
            // For example, sentAtMs 0 with serverTs 1000 wipes up to 1000.
            val ts = if (d.sentAtMs > 0) d.sentAtMs else serverTs
            wipeChat(from, ts); return
        }
        // сообщение на удаление
        d.delete?.targetMessageId?.let { hex(it) }?.let { targetHex ->
            // чужие сообщения удалять нельзя
            val target = chat.message(targetHex)
            if (target == null || target.peerId != from) return
            wipe(listOf(targetHex))
            // превью диалога могло смотреть на удалённое — пересчитываем
            val last = chat.lastMessage(from)
            val conv = chat.conversation(from) ?: return
            // When no message is left in the dialog, the preview becomes an empty string.
            val lastText = last?.let { l ->
                val a = chat.attachment(l.id)
                preview(l.text, a)
            } ?: ""
            chat.putConversation(conv.copy(lastText = lastText))
            return
        }
        // любой плохой pointer режем ДО записи строки и качания
        val pointer = d.attachments.firstOrNull()?.takeIf { validPointer(it) }
        // Text may be absent only when there is a valid attachment, and is then stored as "". A
        // message with no text whose attachment failed validation is dropped whole.
        val text = d.text ?: if (pointer != null) "" else return
        val messageId = hex(d.messageId ?: return) ?: return
        // напечатал и прислал — больше не печатает
        _typing.update { it - from }

        val quotedHex = d.quote?.messageId?.let { hex(it) }
        // Same fallback as for clearChat: the sender's time wins whenever it is positive.
        val sentAt = if (d.sentAtMs > 0) d.sentAtMs else serverTs
        val msg = MessageEntity(
            messageId, from, outgoing = false, text = text,
            sentAt = sentAt, serverAt = serverTs, status = 10,
            quotedId = quotedHex, quotedText = d.quote?.text,
            quotedMine = d.quote?.authorAci?.let { it.contentEquals(uuidBytes(me)) }
        )
        // такая строка уже есть — дубль, пропускаем
        if (chat.insertMessage(msg) == -1L) return

        var att: AttachmentEntity? = null
        if (pointer != null) {
            // Kinds outside 1..5, such as 0 or 9, are stored as 5. The MIME type is cut to 100
            // characters.
            val kind = pointer.kind.takeIf { it in 1..5 } ?: 5
            val mime = pointer.contentType?.take(100) ?: "application/octet-stream"
            // A thumbnail over 16000 bytes or a waveform over 256 bytes is stored as null instead
            // of rejecting the message.
            val entity = AttachmentEntity(
                messageId, kind, mime, pointer.fileName?.take(200),
                pointer.size, pointer.width, pointer.height, pointer.durationMs,
                pointer.thumbnail?.takeIf { thumb -> thumb.size <= 16000 },
                pointer.cdnKey, pointer.key, pointer.digest, null, 2, 0,
                pointer.waveform?.takeIf { wf -> wf.size <= 256 }
            )
            chat.putAttachment(entity)
            att = entity
        }

        // диалог открыт и экран видим — сразу в прочитанное
        val openNow = AppVisibility.foreground && openPeer.value == from
        val shown = preview(text, att)
        // The last argument is false only when the message is treated as read immediately.
        touchConversation(from, shown, msg.sentAt, !openNow)
        // tryEmit never suspends; with no replay, an event emitted while nobody collects is not
        // kept.
        _incoming.tryEmit(Incoming(from, messageId, shown))

        // вложения видов 1 и 3 до 20 МиБ качаем сразу
        if (att != null && (att.kind == 1 || att.kind == 3) && att.size <= 20L * 1024 * 1024) {
            // The limit is 20 × 1024 × 1024 = 20,971,520 bytes; larger files and other kinds are
            // not started here.
            scope.launch { downloadAttachment(messageId) }
        }
        // The receipt goes out for every newly stored message, whether or not it is marked read on
        // the next line.
        sendReceipt(from, 0, listOf(messageId))
        if (openNow) markChatRead(from)
    }

    /** Pointer принимаем только с полным ключом/дайджестом и вменяемым размером. */
    private fun validPointer(p: AttachmentPointer): Boolean =
        p.cdnKey?.matches(Regex("^[0-9a-f]{32}$")) == true &&
            p.key?.size == 64 && p.digest?.size == 32 &&
            p.size > 0 && p.size <= 201 * 1024 * 1024

}
