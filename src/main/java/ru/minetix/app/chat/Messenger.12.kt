/*
 * Drains the server message queue page by page and cleans up old processed chat records.
 * drainQueue holds drainLock, passes each envelope to handle, and acks only the envelopes that
 * handle applied. pruneProcessed deletes processed messages older than seven days through ChatDao.
 */
package ru.minetix.app.chat

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.SignalDao
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.proto.CallMessage

class Messenger(
    private val api: MinetixApi,
    private val signal: SignalDao,
    val chat: ChatDao,
    /** Локально принятые сообщения. */
    private val incoming: SharedFlow<Incoming>,
    /** Мьютекс [drainQueue]: очередь не забирается параллельно. */
    private val drainLock: Mutex,
) {

    // ── Приём ─────────────────────────────────────────────────────────────────

    data class Incoming(val peerId: String, val messageId: String, val text: String)

    /** Сигнал звонка. */
    data class CallSignal(val from: String, val msg: CallMessage, val serverTs: Long)

    /**
     * Забрать очередь постранично: применить каждый конверт через [handle]
     * и ack-нуть только применённые. Возвращает число полученных конвертов.
     */
    suspend fun drainQueue(): Int {
        /**
         * The lock keeps two drains from fetching and acking the same pages at once.
         */
        drainLock.withLock {
            // A null cursor asks for the first page, and each later call passes the cursor the
            // server returned.
            var cursor: String? = null
            var handled = 0
            while (true) {
                val resp = api.queue(cursor)
                handled += resp.envelopes.size // счётчик пагинации — всегда по сырому ответу сервера
                val applied = resp.envelopes.filter { handle(it) }
                if (applied.isNotEmpty()) {
                    // Envelopes that handle rejects are never acked.
                    api.ack(applied.map { it.guid })
                }
                cursor = resp.cursor
                // Продолжаем, только пока сервер сообщает more и страница непуста.
                if (!resp.more || resp.envelopes.isEmpty()) break
            }
            // The count covers every received envelope, so a page of 5 with 3 applied adds 5.
            return handled
        }
    }

    /** Вычистить обработанные сообщения старше недели. */
    suspend fun pruneProcessed() {
        // The cutoff is now minus 604,800,000 ms (7 × 24 × 3600 × 1000).
        chat.pruneProcessed(System.currentTimeMillis() - 7L * 24 * 3600 * 1000)
    }

}
