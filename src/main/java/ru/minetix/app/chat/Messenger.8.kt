/*
 * Downloads a message's attachment through Attachments and records its progress and outcome in
 * ChatDao. A mutex-guarded set of keys lets only one download per message run at a time. Only
 * states 2 and -1 start a download.
 */
package ru.minetix.app.chat

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.minetix.app.db.ChatDao
import ru.minetix.app.media.Attachments
import ru.minetix.app.media.CorruptAttachmentException

class Messenger(
    internal val chat: ChatDao,
    private val scope: CoroutineScope,
    private val attachments: Attachments,
) {
    private val inFlight = Mutex()
    private val sending = mutableSetOf<String>()

    suspend fun download(messageId: String) {
        val att = chat.attachment(messageId) ?: return
        // Качаем pending/failed; уже скачанное или скачивающееся пропускаем.
        if (att.state != 2 && att.state != -1) return
        // Ключ с префиксом dl:, чтобы не спутать с id отправки.
        val slot = inFlight.withLock { sending.add("dl:$messageId") }
        // A false add means another call already holds this message's key, so this call returns
        // without changing any state.
        if (!slot) return
        try {
            chat.setAttachmentState(messageId, 3, 0)
            // The callback cannot suspend, so each progress value is written in a coroutine
            // launched on scope.
            val done: (Int) -> Unit = { progress ->
                scope.launch { chat.setAttachmentState(messageId, 3, progress) }
            }
            val updated = attachments.download(att, done)
            chat.putAttachment(updated)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not caught below and recorded as a failure state.
            throw e
        } catch (e: CorruptAttachmentException) {
            Log.w("Messenger", "вложение повреждено: ${e.message}")
            chat.setAttachmentState(messageId, -2, 0)  // обрыв ретраем, порча — нет
        } catch (e: Exception) {
            Log.w("Messenger", "вложение не скачано: ${e.message}")
            // Other failures get -1, which the check at the top accepts, so a later call retries;
            // -2 never passes that check.
            chat.setAttachmentState(messageId, -1, 0)
        } finally {
            // Runs on every outcome, so a failed or cancelled download frees its key and can be
            // started again.
            inFlight.withLock { sending.remove("dl:$messageId") }
        }
    }

}
