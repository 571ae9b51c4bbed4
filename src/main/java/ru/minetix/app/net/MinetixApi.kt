/*
 * Wraps the server's REST endpoints as suspend calls. Each public method builds a relative path,
 * chooses the plain or the authorized client, and goes through
 * get/post/authedGet/authedSend/noContent to execute. execute runs the call on the IO dispatcher,
 * turns transport IOExceptions into NetworkException, closes the response, and turns any non-2xx
 * status into ApiException through apiError. url() resolves every path against one base URL, and
 * parse decodes bodies with the shared Json. refreshBlocking is the only path that runs on the
 * caller's thread.
 */
package ru.minetix.app.net

import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Клиент REST-API сервера. Тонкая обёртка над OkHttp + kotlinx.serialization: методы
 * кидают [ApiException] (HTTP-ошибка) или [NetworkException] (сбой связи). Все вызовы —
 * suspend, запросы выполняются на IO-диспетчере.
 *
 * Два [OkHttpClient]: [client] — для вызовов без авторизации (конфиг, вход, регистрация,
 * обновление токена, темы), [authedClient] — для вызовов, требующих авторизации.
 */
class MinetixApi(
    baseUrl: String,
    private val client: OkHttpClient,
    private val authedClient: OkHttpClient = client,
    private val json: Json = apiJson,
) {
    private val base = baseUrl.trimEnd('/').toHttpUrl()

    /** Авторизованный клиент. */
    val authed: OkHttpClient get() = authedClient

    // ---- без авторизации ----
    suspend fun config(): ClientConfig = get("v1/config", ClientConfig.serializer())
    /**
     * Sent through the plain client, so no authorization is attached.
     */
    suspend fun requestOtp(e164: String, challengeId: String? = null): OtpChallenge =
        post("v1/auth/otp/request", OtpRequestBody(e164, challengeId), OtpRequestBody.serializer(), OtpChallenge.serializer())
    /** Простая регистрация по номеру телефона и нику. Возвращает [OtpVerified], как и verifyOtp. */
    suspend fun simpleRegister(e164: String, nickname: String): OtpVerified =
        post("v1/auth/simple-register", SimpleRegisterBody(e164, nickname), SimpleRegisterBody.serializer(), OtpVerified.serializer())
    suspend fun verifyOtp(challengeId: String, code: String): OtpVerified =
        post("v1/auth/otp/verify", OtpVerifyBody(challengeId, code), OtpVerifyBody.serializer(), OtpVerified.serializer())
    suspend fun registerDevice(body: DeviceRegistrationBody): DeviceRegistered =
        post("v1/devices", body, DeviceRegistrationBody.serializer(), DeviceRegistered.serializer())
    suspend fun refresh(refreshToken: String): Tokens =
        post("v1/auth/token/refresh", RefreshBody(refreshToken), RefreshBody.serializer(), Tokens.serializer())

    // ---- с авторизацией ----
    suspend fun logout() {
        // OkHttp requires a body for POST, so an empty JSON body is sent; the empty block discards
        // the response.
        execute(authedClient, Request.Builder().url(url("v1/auth/logout"))
            .post(ByteArray(0).toRequestBody(JSON)).build()) { }
    }
    /** Профиль по нику. */
    suspend fun profileByNickname(nickname: String): Profile =
        authedGet("v1/profile/nickname/$nickname", Profile.serializer())
    /** Профиль по accountId. */
    suspend fun profile(accountId: String): Profile = authedGet("v1/profile/$accountId", Profile.serializer())
    suspend fun updateProfile(body: ProfileUpdate): Profile =
        authedSend("PUT", "v1/profile", body, ProfileUpdate.serializer(), Profile.serializer())
    suspend fun lookupPhone(e164: String): Profile =
        authedSend("POST", "v1/contacts/lookup", PhoneLookupBody(e164), PhoneLookupBody.serializer(), Profile.serializer())
    suspend fun bundle(accountId: String, device: String): PreKeyResponse =
        authedGet("v1/keys/$accountId/$device", PreKeyResponse.serializer())
    suspend fun keyStatus(): KeyStatus = authedGet("v1/keys/status", KeyStatus.serializer())
    /**
     * Returns Unit, so any 2xx counts as success and the body is ignored.
     */
    suspend fun putKeys(body: PreKeyUpload) =
        execute(authedClient, Request.Builder().url(url("v1/keys"))
            .put(json.encodeToString(PreKeyUpload.serializer(), body).toRequestBody(JSON)).build()) { }

    suspend fun sendMessages(accountId: String, body: OutgoingMessages): SendResult =
        authedSend("PUT", "v1/messages/$accountId", body, OutgoingMessages.serializer(), SendResult.serializer())
    /**
     * The guids are sent as a single JSON body; an empty list is still posted.
     */
    suspend fun ack(guids: List<String>) =
        execute(authedClient, Request.Builder().url(url("v1/messages/ack"))
            .post(json.encodeToString(AckBody.serializer(), AckBody(guids)).toRequestBody(JSON)).build()) { }
    /**
     * Pages are fixed at 100 items; a null cursor asks for the first page.
     */
    suspend fun queue(cursor: String?): QueuePage {
        // For example, cursor "abc" gives "v1/messages?limit=100&cursor=abc", which url() splits
        // into the query parameters limit=100 and cursor=abc.
        val path = "v1/messages?limit=100" + (cursor?.let { "&cursor=$it" } ?: "")
        return authedGet(path, QueuePage.serializer())
    }

    suspend fun discover(e164: List<String>): DiscoverResult =
        authedSend("POST", "v1/contacts/discover", DiscoverBody(e164), DiscoverBody.serializer(), DiscoverResult.serializer())

    // ---- блокировки ----
    suspend fun blocks(): List<BlockedUser> = authedGet("v1/blocks", ListSerializer(BlockedUser.serializer()))
    /**
     * With a null body, noContent sends an empty JSON body for PUT and no body for DELETE.
     */
    suspend fun block(accountId: String) { noContent("PUT", "v1/blocks/$accountId", null) }
    suspend fun unblock(accountId: String) { noContent("DELETE", "v1/blocks/$accountId", null) }

    // ---- жалоба ----
    suspend fun report(accountId: String, reason: String, comment: String) {
        noContent("POST", "v1/reports", json.encodeToString(ReportBody.serializer(), ReportBody(accountId, reason, comment)))
    }

    // ---- приватность ----
    suspend fun privacy(): PrivacyState = authedGet("v1/privacy", PrivacyState.serializer())
    /**
     * Both flags default to null, so a caller can pass only the setting it wants to change.
     */
    suspend fun setPrivacy(discoverableByPhone: Boolean? = null, showLastSeen: Boolean? = null): PrivacyState =
        authedSend("PUT", "v1/privacy", PrivacyBody(discoverableByPhone, showLastSeen), PrivacyBody.serializer(), PrivacyState.serializer())
    suspend fun presence(accountId: String): Presence = authedGet("v1/presence/$accountId", Presence.serializer())

    // ---- UI/темы ----
    /** Каталог тем с сервера. */
    suspend fun themes(): Map<String, ThemeInfo> = get("v1/themes", MapSerializer(String.serializer(), ThemeInfo.serializer()))
    /** Сырое тело ответа /v1/ui (пустая строка, если тела нет). */
    suspend fun uiRaw(): String = execute(client, Request.Builder().url(url("v1/ui")).get().build()) { it.body?.string() ?: "" }
    /** Скачать тему по [path] в файл [dest] (через временный .tmp-файл рядом с ним). */
    suspend fun downloadTheme(path: String, dest: File) = execute(client, Request.Builder().url(url(path)).get().build()) { res ->
        val tmp = File(dest.parentFile, dest.name + ".tmp")
        // A missing body throws IOException inside the block, after the call itself succeeded.
        // Because of that it propagates as a plain IOException, not a NetworkException. Writing to
        // the .tmp file first leaves dest untouched if the copy fails.
        res.body?.byteStream()?.use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } } ?: throw IOException("пустой ответ")
        // If renameTo fails, the file is copied over dest with overwrite and the temp file is then
        // deleted.
        if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
    }

    // ---- сессии ----
    suspend fun sessions(): List<SessionInfo> = authedGet("v1/sessions", ListSerializer(SessionInfo.serializer()))
    suspend fun revokeSession(id: String) { noContent("DELETE", "v1/sessions/$id", null) }

    // ---- PIN блокировки регистрации ----
    suspend fun setPin(pin: String) {
        noContent("PUT", "v1/registration-lock", json.encodeToString(PinBody.serializer(), PinBody(pin)))
    }
    suspend fun clearPin(pin: String) {
        // A DELETE that carries a JSON body: noContent attaches any non-null body whatever the
        // method.
        noContent("DELETE", "v1/registration-lock", json.encodeToString(PinBody.serializer(), PinBody(pin)))
    }

    private suspend fun noContent(method: String, path: String, body: String?) {
        // An explicit body always wins. Without one, GET and DELETE get no body, and every other
        // method gets an empty JSON body, because OkHttp's method() rejects a null body for POST
        // and PUT.
        val rb = body?.toRequestBody(JSON) ?: (if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody(JSON))
        execute(authedClient, Request.Builder().url(url(path)).method(method, rb).build()) { }
    }

    // ---- звонки ----
    /** TURN-учётные данные для звонка. */
    suspend fun turn(): TurnCredentials = authedGet("v1/calls/turn", TurnCredentials.serializer())

    // ---- вложения ----
    suspend fun createAttachment(size: Long): UploadState =
        authedSend("POST", "v1/attachments", AttachmentCreateBody(size), AttachmentCreateBody.serializer(), UploadState.serializer())

    /** Состояние заливки вложения на сервере: основа возобновления прерванной отправки. */
    suspend fun uploadState(id: String): UploadState = authedGet("v1/attachments/$id/upload", UploadState.serializer())

    /**
     * Only the first len bytes of data are sent, so the caller can reuse a partly filled buffer. n
     * is the chunk index in the path.
     */
    suspend fun putChunk(id: String, n: Long, data: ByteArray, len: Int): UploadState =
        execute(authedClient, Request.Builder().url(url("v1/attachments/$id/chunks/$n"))
            .put(data.toRequestBody(OCTET, 0, len)).build()) { parse(it, UploadState.serializer()) }

    /** Скачивание `GET /v1/attachments/{id}` с позиции [from] (заголовок Range; [from]==0 — целиком).
     *  Тело читает [sink]; возвращается его результат. [sink] получает (поток, partial, totalBytes):
     *  partial=true — сервер вернул 206 Partial Content; totalBytes — при partial полный размер из
     *  Content-Range либо -1, иначе длина тела ответа. */
    suspend fun <T> downloadAttachment(id: String, from: Long,
                                       sink: (InputStream, Boolean, Long) -> T): T {
        // The Range header is added only when from > 0; from = 1000 gives "bytes=1000-".
        val req = Request.Builder().url(url("v1/attachments/$id")).get()
            .apply { if (from > 0) header("Range", "bytes=$from-") }.build()
        return execute(authedClient, req) { res ->
            val body = res.body ?: throw IOException("пустой ответ")
            // A server that ignores Range answers 200, so partial is false and the stream starts
            // at byte 0. The sink has to check this flag before appending.
            val partial = res.code == 206
            val total = if (partial) res.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull() ?: -1L else body.contentLength()
            // sink runs inside res.use, so the stream is closed once sink returns. It must consume
            // the data there and not return the stream.
            sink(body.byteStream(), partial, total)
        }
    }

    // ---- пуш-токен ----
    /** Привязать пуш-токен к текущему устройству. */
    suspend fun setPushToken(token: String?) {
        execute(authedClient, Request.Builder().url(url("v1/devices/me/push"))
            .put(json.encodeToString(PushTokenBody.serializer(), PushTokenBody(token)).toRequestBody(JSON)).build()) { }
    }

    /** WebSocket-адрес (wss для https, ws для http). */
    fun wsUrl(): String = url("v1/ws").toString().replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")

    // ---- внутреннее ----
    /** GET с авторизацией и разбором ответа (см. [authed]). */
    private suspend fun <T> authedGet(path: String, out: KSerializer<T>): T =
        execute(authedClient, Request.Builder().url(url(path)).get().build()) { parse(it, out) }
    /** Запрос методом [method] с JSON-телом и авторизацией. */
    private suspend fun <B, T> authedSend(method: String, path: String, body: B, inSer: KSerializer<B>, out: KSerializer<T>): T {
        // The body is encoded before the request is built, so an encoding error is thrown before
        // any network call.
        val rb = json.encodeToString(inSer, body).toRequestBody(JSON)
        return execute(authedClient, Request.Builder().url(url(path)).method(method, rb).build()) { parse(it, out) }
    }
    /** Синхронное (блокирующее) обновление токена через клиент без авторизации. */
    fun refreshBlocking(refreshToken: String): Tokens {
        val rb = json.encodeToString(RefreshBody.serializer(), RefreshBody(refreshToken)).toRequestBody(JSON)
        // Blocks the calling thread and skips execute. A transport IOException is therefore not
        // wrapped in NetworkException, while parse still turns a non-2xx status into ApiException.
        client.newCall(Request.Builder().url(url("v1/auth/token/refresh")).post(rb).build()).execute().use { res ->
            return parse(res, Tokens.serializer())
        }
    }
    /**
     * addPathSegments splits the path on '/' and percent-encodes each segment. A value
     * interpolated into a path that contains '/' therefore becomes several segments.
     */
    private fun url(path: String): okhttp3.HttpUrl {
        // Путь может содержать query-строку ("v1/messages?limit=…"); её параметры добавляются отдельно.
        val (p, q) = path.split("?", limit = 2).let { it[0] to it.getOrNull(1) }
        // Each "k=v" pair is split on the first '='; a pair with no '=' gets an empty value.
        // addQueryParameter encodes the names and values again.
        return base.newBuilder().addPathSegments(p).also { b ->
            q?.split("&")?.forEach { kv -> kv.split("=", limit = 2).let { b.addQueryParameter(it[0], it.getOrElse(1) { "" }) } }
        }.build()
    }

    /**
     * Unauthenticated GET, used for config and themes.
     */
    private suspend fun <T> get(path: String, out: KSerializer<T>): T =
        execute(client, Request.Builder().url(url(path)).get().build()) { parse(it, out) }

    /**
     * Unauthenticated POST with a JSON body, used for the auth and device endpoints.
     */
    private suspend fun <B, T> post(path: String, body: B, inSer: KSerializer<B>, out: KSerializer<T>): T {
        val rb = json.encodeToString(inSer, body).toRequestBody(JSON)
        return execute(client, Request.Builder().url(url(path)).post(rb).build()) { parse(it, out) }
    }

    /** Выполняет запрос на IO-диспетчере: сбой связи → [NetworkException], неуспешный ответ → [ApiException]. */
    private suspend fun <T> execute(c: OkHttpClient, req: Request, block: (Response) -> T): T =
        withContext(Dispatchers.IO) {
            // Only failures of the call itself are wrapped here. IOExceptions raised later while
            // block reads the body propagate unchanged.
            val res = try {
                c.newCall(req).execute()
            } catch (e: IOException) {
                throw NetworkException(e)
            }
            // use closes the response even when block or apiError throws, so the connection is
            // always released.
            res.use { if (it.isSuccessful) block(it) else throw apiError(it) }
        }

    private fun <T> parse(res: Response, out: KSerializer<T>): T {
        // Redundant after execute, but refreshBlocking calls parse directly, so the status check
        // has to live here too.
        if (!res.isSuccessful) throw apiError(res)
        // A missing body decodes as "", which fails with a serialization exception rather than an
        // ApiException.
        return json.decodeFromString(out, res.body?.string().orEmpty())
    }

    /**
     * Разбирает тело ошибки сервера в [ApiException]. Если тело не разбирается как JSON —
     * код `http_<статус>` и понятный текст по коду статуса. `Retry-After` берётся из
     * HTTP-заголовка, если его нет в теле.
     */
    internal fun apiError(res: Response): ApiException {
        // string() consumes the body, so the body can be read only once here.
        val raw = res.body?.string()
        // Any decoding failure, an empty or HTML body included, becomes null, and every field then
        // falls back below.
        val parsed = runCatching {
            json.decodeFromString(ErrorBody.serializer(), raw.orEmpty())
        }.getOrNull()
        // Body fields take precedence and the response supplies the fallbacks. For example, a 429
        // with a non-JSON body and "Retry-After: 30" gives code "http_429", the 429 default text,
        // and retryAfter 30. A Retry-After given as an HTTP date fails toIntOrNull and gives null.
        return ApiException(
            status = res.code,
            code = parsed?.code ?: "http_${res.code}",
            message = parsed?.message?.takeIf { it.isNotBlank() } ?: defaultMessage(res.code),
            retryAfter = parsed?.retryAfter ?: res.header("Retry-After")?.toIntOrNull(),
            attemptsLeft = parsed?.attemptsLeft,
            missingDevices = parsed?.missingDevices ?: emptyList(),
            extraDevices = parsed?.extraDevices ?: emptyList(),
            staleDevices = parsed?.staleDevices ?: emptyList(),
        )
    }

    /**
     * 429 is checked before the >= 500 branch, and every other status, including the remaining 4xx
     * codes, gets the generic text.
     */
    private fun defaultMessage(status: Int): String = when {
        status == 429 -> "Слишком много попыток. Повторите позже."
        status >= 500 -> "Сервер временно недоступен. Попробуйте позже."
        else -> "Что-то пошло не так. Попробуйте ещё раз."
    }
}
