/*
 * Sends already-stored outgoing messages. An unfinished attachment is uploaded first, and failures
 * are written back through ChatDao. A mutex-guarded set of message ids stops the same message from
 * being sent twice at once. resendPending walks the pending outgoing messages and hands recent
 * ones to sendStored, and onAppStart resets interrupted downloads.
 */
package ru.minetix.app.chat

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.media.Attachments

class Messenger(
    internal val chat: ChatDao,
    /** Загрузка вложений. */
    private val attachments: Attachments,
) {
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    private val inFlight = kotlinx.coroutines.sync.Mutex()
    private val sending = mutableSetOf<String>() // гард от параллельной отправки одного msgId

    /**
     * Отправить уже сохранённое сообщение: при необходимости сначала догрузить вложение,
     * затем доставить. Повторный вызов для того же id, пока идёт отправка, ничего не делает.
     */
    internal suspend fun sendStored(m: MessageEntity) {
        // Both adding and removing happen under the mutex; add returns false if the id is already
        // present, so an overlapping second call leaves here.
        val added = inFlight.withLock { sending.add(m.id) }
        if (!added) return
        try {
            var att = chat.attachment(m.id)
            // state == 1 — вложение уже загружено
            if (att != null && att.state != 1) {
                try {
                    chat.setAttachmentState(m.id, 0, att.progress)
                    // Each progress callback launches its write on the class scope without
                    // awaiting it, so the upload callback never suspends.
                    att = attachments.upload(att) { progress ->
                        scope.launch { chat.setAttachmentState(m.id, 0, progress) }
                        Unit
                    }
                    chat.putAttachment(att)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("Messenger", "вложение не загружено: " + e.message)
                    chat.setAttachmentState(m.id, -1, 0)
                    chat.setStatus(m.id, -1, null)
                    return
                }
            }
            deliverMessage(m, att)
        } finally {
            // Runs on the early return and on exceptions too, so the id is always released and a
            // later call can retry.
            inFlight.withLock { sending.remove(m.id) }
        }
    }

    suspend fun onAppStart() {
        chat.resetInterruptedDownloads()
    }

    suspend fun resendPending() {
        for (m in chat.pendingOutgoing()) {
            // сообщения старше недели (604 800 000 мс) не переотправляются
            if (System.currentTimeMillis() - m.sentAt <= 604800000L) {
                // Each send is awaited before the next, so pending messages go out one at a time.
                sendStored(m)
            }
        }
    }
}
