/*
 * Sends receipts and typing events to a peer by wrapping them in Content and passing them to
 * deliver. deliver encodes the content once, builds the encrypted messages on the crypto
 * dispatcher and posts them through the API. All sends share one mutex, so only one delivery runs
 * at a time. Receipts and typing events swallow failures. deliver itself rethrows any status other
 * than 409 or 410, and after three failed attempts it throws the last error.
 */
package ru.minetix.app.chat

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.minetix.app.data.Prefs
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.OutgoingMessages
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.proto.Content
import ru.minetix.app.proto.ContentCodec
import ru.minetix.app.proto.ReceiptMessage
import ru.minetix.app.proto.TypingMessage

// Receipt and typing senders and the delivery routine that encrypts and sends a
// message, retrying on conflicts.
class Messenger(
    private val api: MinetixApi,
    private val prefs: Prefs,
    private val crypto: CoroutineDispatcher,
) {
    /**
     * Отправляет квитанцию типа [type] по сообщениям [ids].
     * Ошибки доставки только логируются.
     */
    private suspend fun sendReceipt(peerId: String, type: Int, ids: List<String>) {
        val payload = ReceiptMessage(
            type = type,
            messageIds = ids.map { it.unhex() },
            ts = System.currentTimeMillis(),
        )
        val content = Content(receipt = payload)
        // Any exception from deliver, including a rethrown ApiException, is caught here and only
        // logged as a warning, so a failed receipt never reaches the caller.
        runCatching {
            deliver(peerId, content, urgent = false, ephemeral = false)
        }.onFailure { Log.w("Messenger", "квитанция не отправлена: ${it.message}") }
    }

    /**
     * Отправляет пиру служебное событие «печатает» / «перестал» (ephemeral).
     * Ошибки доставки игнорируются.
     */
    suspend fun sendTyping(peerId: String, started: Boolean) {
        if (!prefs.typing) return                         // приватность: не отдаёт события сам
        // The event code is 0 when typing started and 1 when it stopped.
        val payload = TypingMessage(
            event = if (started) 0 else 1,
            ts = System.currentTimeMillis(),
        )
        val content = Content(typing = payload)
        // Unlike receipts, failures here are dropped without any logging.
        runCatching { deliver(peerId, content, urgent = false, ephemeral = true) }
    }

    /**
     * Serializes every deliver call on this instance, including the conflict and gone handling
     * between retries.
     */
    private val sendLock = Mutex()

    /**
     * Шифрует и отправляет контент пиру под [sendLock], до трёх попыток.
     * При 409 и 410 обрабатывает ошибку и повторяет попытку, прочие ошибки
     * пробрасываются. Возвращает серверное время отправки или локальное,
     * если серверное не удалось разобрать.
     */
    private suspend fun deliver(
        peerId: String,
        content: Content,
        urgent: Boolean = false,
        ephemeral: Boolean = false,
        /** guid передаётся серверу в [OutgoingMessages]. */
        guid: String? = null,
    ): Long = sendLock.withLock {
        // Encoding runs once, outside the loop, and only buildMessages is repeated on each
        // attempt, so a retry after 409 or 410 sends freshly built messages.
        val plaintextProto = ContentCodec.encode(content)
        // Holds the most recent ApiException; if it is still null after the loop, an
        // IllegalStateException is thrown instead.
        var lastError: Exception? = null
        repeat(3) { attempt ->
            // шифрование — на диспетчере crypto
            val messages = withContext(crypto) {
                    buildMessages(peerId, plaintextProto)
            }
            try {
                val resp = api.sendMessages(
                    peerId,
                    OutgoingMessages(
                        groupId = guid,
                        payloads = messages,
                        urgent = urgent,
                        ephemeral = ephemeral,
                    ),
                )
                // серверное время; если его не разобрать — локальное
                return@withLock runCatching {
                    // If parsing serverTs throws, the local clock is returned instead of failing
                    // the send.
                    Instant.parse(resp.serverTs).toEpochMilli()
                }.getOrDefault(System.currentTimeMillis())
            } catch (e: ApiException) {
                lastError = e
                if (e.status == 409) {
                    // конфликт: обработать и повторить попытку
                    withContext(crypto) { handleConflict(e, peerId) }
                } else if (e.status == 410) {
                    // 410: обработать и повторить попытку
                    withContext(crypto) { handleGone(e, peerId) }
                } else {
                    // Any other status escapes at once and ends the retries; withLock still
                    // releases the mutex.
                    throw e
                }
            }
        }
        // Reached only when all three attempts ended with 409 or 410.
        throw lastError ?: IllegalStateException("не удалось отправить")
    }
}
