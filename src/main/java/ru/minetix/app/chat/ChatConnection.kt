/*
 * Keeps one live WebSocket link to the chat server and reconnects it with a growing backoff while
 * a session exists. start launches loop on the given scope. Before each connection, loop tops up
 * keys when either count is low, then runs session with the current access token. session turns
 * listener callbacks into channel items and handles frames one by one on the coroutine: envelopes
 * go to the messenger and are acknowledged, and queue_empty marks the link Online. The close code
 * that session returns decides whether loop retries or stops.
 */
package ru.minetix.app.chat

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.WsFrame
import ru.minetix.app.net.apiJson
import ru.minetix.app.secure.SecretStore

private const val TAG = "ChatConnection"

/**
 * Живое соединение приложения с чатом.
 *
 * На открытии сразу идёт синхронизация очереди (queue_empty — «дальше живое»), потом
 * приходят живые конверты. ACK — не раньше успешной локальной записи.
 */
class ChatConnection(
    private val api: MinetixApi,
    private val secrets: SecretStore,
    private val messenger: Messenger,
    private val scope: CoroutineScope,
) {
    /**
     * Only Connecting, Online and Offline are set here; stop and each ended session reset it to
     * Offline.
     */
    private val _state = MutableStateFlow(LinkState.Offline)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Клиент с WS-пингом раз в 25 секунд. */
    private val client by lazy {
        // Built from the authed client, so it keeps that client's settings and adds only the ping
        // interval. It is created on the first session.
        api.authed.newBuilder().pingInterval(25, TimeUnit.SECONDS).build()
    }

    /**
     * Read and written only inside the synchronized start and stop.
     */
    private var job: Job? = null

    // @Synchronized: повторный вызов не запускает второй цикл и второй сокет.
    @Synchronized
    fun start() {
        // Does nothing while a loop is running or when no session is stored, so a repeated call is
        // harmless.
        if ((job?.isActive == true) || secrets.session.value == null) return
        job = scope.launch { loop() }
    }

    @Synchronized
    fun stop() {
        // Cancelling the job ends session through its finally block, which also cancels the
        // socket.
        job?.cancel()
        job = null
        _state.value = LinkState.Offline
    }

    /** Цикл сессий с переподключением и растущим бэкоффом. */
    private suspend fun loop() {
        var backoffSeconds = 1L
        // Stops once the session is cleared, for example by session_revoked, or when the scope is
        // cancelled.
        while (scope.isActive && secrets.session.value != null) {
            _state.value = LinkState.Connecting
            // Перед сессией — добор ключей, если их осталось мало.
            try {
                val ks = api.keyStatus()
                if (ks.ecCount < 20 || ks.kyberCount < 10) {
                    runCatching { messenger.replenishKeys() }
                }
            } catch (e: ApiException) {
                // A 401 ends the loop. Any other failure of the key check is ignored and the
                // connection goes ahead.
                if (e.status == 401) break
            } catch (e: Exception) {}
            // With no current token the loop ends instead of connecting without authorization.
            val token = secrets.current()?.accessToken ?: break
            val closeCode = session(token)
            _state.value = LinkState.Offline
            if (closeCode == 4002) break // сеанс отозван — дальше некуда
            delay(1000 * backoffSeconds)
            backoffSeconds = (backoffSeconds * 2).coerceAtMost(30)
            // The doubling runs before this reset. Failed sessions wait 1, 2, 4, 8, 16 and then 30
            // seconds. A run that reached live still waits out the current value once, and the
            // next wait starts again at 1.
            if (closeCode == NORMAL_RUN) backoffSeconds = 1 // честный обрыв после связи — без штрафа
        }
    }

    /** Одна сессия. Возвращает код закрытия; NORMAL_RUN — дошли до живого состояния. */
    private suspend fun session(token: String): Int {
        // Unlimited capacity means trySend from the listener thread never drops a decoded frame.
        // Frames that fail to decode are skipped.
        val events = Channel<WsFrame>(Channel.UNLIMITED)
        // Capacity 1 keeps the first close code. If onClosing and onFailure both fire, the later
        // trySend fails.
        val closed = Channel<Int>(1)
        var reachedLive = false
        val request = Request.Builder()
            .url(api.wsUrl())
            .header("Authorization", "Bearer $token")
            .build()
        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                runCatching { apiJson.decodeFromString<WsFrame>(text) }
                    .onSuccess { events.trySend(it) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closed.trySend(code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 1006 — обрыв без закрывающего кадра.
                closed.trySend(1006)
            }
        })

        try {
            while (true) {
                // Close codes arrive as Int and frames as WsFrame. The events clause is listed
                // first, so a frame that is already queued is taken before a pending close.
                when (val next = select<Any?> {
                    events.onReceive { it }
                    closed.onReceive { it }
                }) {
                    is Int -> return if (reachedLive) NORMAL_RUN else next
                    is WsFrame -> when (next.t) {
                        "env" -> {
                            // A frame without an envelope is ignored.
                            next.envelope?.let { env ->
                                reachedLive = true // пришёл конверт — значит точно онлайн
                                // ACK — только после успешной записи.
                                if (messenger.handle(env)) {
                                    // No ACK is sent when handle returns false.
                                    socket.send(
                                        apiJson.encodeToString(AckFrame(guids = listOf(env.guid))),
                                    )
                                }
                            }
                        }
                        "queue_empty" -> {
                            reachedLive = true
                            _state.value = LinkState.Online
                            // A failed prune does not affect the live state.
                            runCatching { messenger.pruneProcessed() }
                            scope.launch { messenger.resendPending() }
                        }
                        "prekeys_low" -> runCatching { messenger.replenishKeys() }
                            .onFailure { Log.w(TAG, "ключи: ${it.message}") }
                        "session_revoked" -> {
                            // The session is cleared before returning 4002, so loop stops at its
                            // 4002 check.
                            secrets.sessionEnded()
                            return 4002
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including a close, a revocation and cancellation by stop.
            socket.cancel()
        }
    }

    /**
     * Each ACK carries the guid of exactly one envelope.
     */
    @Serializable
    private data class AckFrame(val t: String = "ack", val guids: List<String>)

    private companion object {
        /**
         * Zero is not a valid WebSocket close code, so it cannot be confused with a real code from
         * the server.
         */
        const val NORMAL_RUN = 0
    }
}
