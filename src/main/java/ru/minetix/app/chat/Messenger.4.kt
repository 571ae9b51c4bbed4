/*
 * Sends chat messages, reactions and read receipts for a chat. It reads and updates local state
 * through the chat store and builds protocol DataMessage objects wrapped in Content. These go to
 * deliver with the peer id. Outgoing message status moves through 0 on resend, then 1 after
 * delivery or -1 on failure, so retry can pick up failed messages.
 */
package ru.minetix.app.chat

import android.app.Application
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import ru.minetix.app.data.Prefs
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.ReactionEntity
import ru.minetix.app.proto.AttachmentPointer
import ru.minetix.app.proto.Content
import ru.minetix.app.proto.DataMessage
import ru.minetix.app.proto.Quote
import ru.minetix.app.proto.Reaction

class Messenger(
    app: Application,
    private val prefs: Prefs,
    private val scope: CoroutineScope,
) {
    private val pm = Signal.protocolManager(app)
    private val chat = Signal.chatStore(app)
    private val repo = MinetixRepository(Networking.api(app), Signal.protocolManager(app), Signal.keyStore(app), pm)
    private val cdn = CdnClient(app)

    /** Повторная отправка исходящего сообщения со статусом ошибки (-1): статус сбрасывается в 0. */
    suspend fun retry(messageId: String) {
        val m = chat.message(messageId) ?: return
        // Only outgoing messages in the failed state are resent; incoming or already delivered
        // ones return silently, so repeated calls do nothing.
        if (!m.outgoing || m.status != -1) return
        // The status is reset before resending, so a message whose resend is in progress is no
        // longer seen as failed.
        chat.setStatus(m.id, 0, null)
        sendStored(m)
    }

    /** Отправка сохранённого сообщения с вложением; статус 1 при успехе, -1 при ошибке. */
    private suspend fun deliverMessage(m: MessageEntity, att: AttachmentEntity?) {
        val me = myId()
        // The quoted author is our own id when the quoted message was outgoing; a null
        // quoteOutgoing counts as the peer's message.
        val quote = m.quoteId?.let {
            Quote(unhex(it), uuidBytes(if (m.quoteOutgoing == true) me else m.peerId), m.quoteText)
        }
        // A pointer is built only for an attachment with state 1 and a CDN key; any other
        // attachment leaves the list empty.
        val pointers = when {
            att != null && att.state == 1 && att.cdnKey != null -> listOf(
                AttachmentPointer(
                    cdnKey = att.cdnKey, key = att.keyMaterial, digest = att.digest, size = att.size,
                    contentType = att.contentType, fileName = att.fileName, kind = att.kind,
                    width = att.width, height = att.height,
                    durationMs = att.durationMs, voice = att.waveform, thumbnail = att.thumbnail),
            )
            else -> emptyList()
        }
        // Вложение ещё не загружено на CDN — отправлять нечего.
        if (att != null && pointers.isEmpty()) {
            chat.setStatus(m.id, -1, null)
            return
        }
        val dm = DataMessage(
            timestamp = unhex(m.id),
            sentAtMs = m.sentAt,
            text = m.text,
            quote = quote,
            reaction = null,
            attachments = pointers,
            profileKey = myProfileKey(),
        )
        val content = Content(dm)
        try {
            // The name-based UUID comes from the message id bytes, so every retry of the same
            // message produces the same guid.
            val guid = UUID.nameUUIDFromBytes(unhex(m.id)).toString()
            val sentAt = deliver(m.peerId, content, true, false, guid)
            chat.setStatus(m.id, 1, sentAt)
        } catch (e: Exception) {
            Log.w("Messenger", "отправка не удалась: ${e.message}")
            chat.setStatus(m.id, -1, null)
        }
    }

    /** Реакция сохраняется локально и отправляется собеседнику; ошибка отправки только логируется. */
    suspend fun sendReaction(peerId: String, target: MessageEntity, emoji: String, remove: Boolean) {
        val me = myId()
        // The local reaction change is applied before sending and is kept even if delivery fails.
        if (remove) chat.removeReaction(target.id, me) else chat.putReaction(ReactionEntity(target.id, me, emoji))
        // The reaction targets its author: ourselves for outgoing messages, otherwise the peer.
        val targetAuthor = if (target.outgoing) me else peerId
        val dm = DataMessage(
            timestamp = newMessageId(),
            sentAtMs = System.currentTimeMillis(),
            reaction = Reaction(
                emoji = emoji, remove = remove, targetSentAt = unhex(target.id),
                targetAuthor = uuidBytes(targetAuthor)),
            profileKey = myProfileKey(),
        )
        val content = Content(dm)
        runCatching { deliver(peerId, content, false, false) }.onFailure {
            Log.w("Messenger", "реакция не отправлена: ${it.message}")
        }
    }

    /** Все входящие диалога подтверждены: база + уведомление-receipt (если разрешено настройкой). */
    suspend fun markChatRead(peerId: String) {
        chat.markRead(peerId)
        val ids = chat.unreadIncoming(peerId)
        // With no unread incoming ids, nothing more is marked and no receipt is sent.
        if (ids.isEmpty()) return
        chat.markIncomingRead(ids)
        // The receipt is sent only when the readReceipts preference is on; local read marking
        // happens regardless.
        if (prefs.readReceipts) sendReceipt(peerId, 1, ids)
    }

}
