/*
 * Stands in for the Minetix messenger server, which can't be had: its REST API under /v1/, the
 * /v1/ws WebSocket and the attachment storage, as the app's net/MinetixApi and chat/ChatConnection
 * call them. Built on okhttp's MockWebServer, whose Dispatcher answers each request from state
 * kept here in memory: accounts, devices with their keys, per-device queues acked by guid, sessions
 * and tokens, profiles, blocks, privacy, the registration lock, attachments and one small theme
 * (phrases, tab labels, a chat wallpaper, a font).
 * One-time codes go out through the stand-in SmsSender, pushes through the stand-in PushSender. Tests start it in-process on a free port;
 * main runs it alone: `StandInServerKt <port> [otp|simple]` (the second argument is the
 * registration mode that /v1/config announces).
 */
package ru.minetix.stubs.server

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StandInServer(
    private val mode: String = "otp",
    private val now: () -> Long = System::currentTimeMillis,
) : Dispatcher() {
    val sms = SmsSender()
    val push = PushSender()
    val reports = mutableListOf<JsonObject>()
    private val web = MockWebServer().also { it.dispatcher = this }
    private val random = SecureRandom()
    private val turnSecret = ByteArray(32).also(random::nextBytes)

    private class Fail(val status: Int, val code: String, override val message: String, vararg val extra: Pair<String, Any?>) : Exception(message)
    private class Challenge(val id: String, val e164: String, val code: String, val expires: Long, var attempts: Int = 3)
    private class RegToken(val e164: String, val nickname: String?, val expires: Long)
    private class Account(val id: String, val e164: String) {
        var nickname: String? = null
        var profileCiphertext: String? = null
        var avatarCiphertext: String? = null
        var profileVersion = 0
        var identityKey = ""
        val devices = HashMap<Int, Device>()
        val blocked = LinkedHashSet<String>()
        var discoverable = true
        var showLastSeen = true
        var pin: String? = null
        var pinAttempts = PIN_ATTEMPTS
        var lastSeen = 0L
    }
    private class Device(val id: Int, val registrationId: Int, val signed: JsonElement, val kyberLastResort: JsonElement) {
        val prekeys = ArrayDeque<JsonElement>()
        val kyber = ArrayDeque<JsonElement>()
        /** guid → (sequence number, envelope); an envelope leaves only on ack. */
        val queue = LinkedHashMap<String, Pair<Long, JsonObject>>()
        var fcmToken: String? = null
        var link: WebSocket? = null
        var linkSession: String? = null
    }
    /** A sign-in of [account], bound to the [device] it registered; it outlives a newer registration until it is revoked. */
    private class Session(val id: String, val account: Account, val device: Device, val userAgent: String?, val created: Long) {
        var access = ""
        var refresh = ""
        var accessExpires = 0L
        var lastUsed = created
    }
    private class Upload(val id: String, val size: Long, val owner: String, val created: Long) {
        val data = ByteArray(size.toInt())
        var received = 0L
    }

    private val challenges = HashMap<String, Challenge>()
    private val regTokens = HashMap<String, RegToken>()
    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = LinkedHashMap<String, Session>()
    private val uploads = HashMap<String, Upload>()
    private val sent = HashMap<String, String>()
    private var seq = 0L
    // The theme's font: Noto Serif, where Robolectric's native runtime puts it on the class path.
    private val themeFiles = mapOf("chat" to backgroundPng()) +
        listOfNotNull(javaClass.classLoader.getResource("fonts/NotoSerif-Regular.ttf")?.let { "font" to it.readBytes() })

    fun start(port: Int = 0): StandInServer = apply { web.start(port) }
    val url: String get() = "http://localhost:${web.port}"
    fun stop() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer records every request for takeRequest(); a server that runs for long keeps none.
        while (web.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
        return synchronized(this) {
            try {
                route(request)
            } catch (f: Fail) {
                MockResponse().setResponseCode(f.status).json(obj("code" to f.code, "message" to f.message, *f.extra))
            } catch (e: IllegalArgumentException) {
                MockResponse().setResponseCode(400).json(obj("code" to "bad_request", "message" to "Неверный запрос"))
            }
        }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val s = r.requestUrl!!.pathSegments
        fun on(method: String, pattern: String) = method == r.method &&
            pattern.split('/').let { p -> p.size == s.size && p.indices.all { p[it] == "*" || p[it] == s[it] } }
        val b by lazy { Json.parseToJsonElement(r.body.readUtf8()).jsonObject }
        val me by lazy { authed(r) }
        return when {
            on("GET", "v1/config") -> ok(obj("min_app_version" to 1, "otp_length" to 6, "otp_channel" to "sms", "registration_mode" to mode))
            on("POST", "v1/auth/otp/request") -> requestOtp(b)
            on("POST", "v1/auth/otp/verify") -> verifyOtp(b)
            on("POST", "v1/auth/simple-register") -> {
                if (mode != "simple") throw Fail(403, "otp_required", "Регистрация только по коду из SMS")
                val e164 = phone(b)
                checkNickname(b.req("nickname"), byPhone(e164))
                verified(e164, b.req("nickname"))
            }
            on("POST", "v1/devices") -> registerDevice(b, r.getHeader("User-Agent"))
            on("POST", "v1/auth/token/refresh") -> {
                val ses = sessions.values.firstOrNull { it.refresh == b.req("refresh_token") }
                    ?: throw Fail(401, "invalid_refresh_token", "Сеанс завершён. Войдите заново.")
                ok(issue(ses))
            }
            on("GET", "v1/themes") -> ok(JsonObject(themeFiles.mapValues { (k, v) -> obj("path" to "v1/themes/$k", "hash" to sha256(v)) }))
            on("GET", "v1/themes/*") -> themeFiles[s[2]]?.let {
                MockResponse().setHeader("Content-Type", if (s[2] == "font") "font/ttf" else "image/png").setBody(Buffer().write(it))
            } ?: throw notFound()
            on("GET", "v1/ui") -> ok(obj("phrases" to listOf("Здесь говорят шёпотом", "Только вы двое"), "phrase_size" to 22, "phrase_animate" to true,
                "labels" to obj("chats" to "Беседы", "calls" to "Вызовы", "profile" to "Я", "settings" to "Опции")))
            on("GET", "v1/ws") -> MockResponse().withWebSocketUpgrade(Link(me))
            on("POST", "v1/auth/logout") -> none(revoke(me))
            on("GET", "v1/profile/nickname/*") -> me.let { ok(profile(byNickname(s[3]) ?: throw notFound())) }
            on("GET", "v1/profile/*") -> me.let { ok(profile(accounts[s[2]] ?: throw notFound())) }
            on("PUT", "v1/profile") -> with(me.account) {
                b.str("nickname")?.let { checkNickname(it, this); nickname = it }
                b.str("profile_ciphertext")?.let { profileCiphertext = it }
                b.str("avatar_ciphertext")?.let { avatarCiphertext = it.ifEmpty { null } }
                profileVersion++
                ok(profile(this))
            }
            on("POST", "v1/contacts/lookup") -> ok(profile(byPhone(b.req("e164"))?.takeIf { it.discoverable && me.account !== it } ?: throw notFound()))
            on("POST", "v1/contacts/discover") -> {
                val wanted = b.arr("e164").map { it.jsonPrimitive.content }.toSet()
                ok(obj("matches" to accounts.values.filter { it.e164 in wanted && it.discoverable && it !== me.account }
                    .map { obj("e164" to it.e164, "account_id" to it.id, "nickname" to it.nickname) }))
            }
            on("GET", "v1/keys/status") -> me.device.let { ok(obj("ec_count" to it.prekeys.size, "kyber_count" to it.kyber.size)) }
            on("PUT", "v1/keys") -> me.device.let { d ->
                d.prekeys.addAll(b.opt("prekeys"))
                d.kyber.addAll(b.opt("kyber_prekeys"))
                none()
            }
            on("GET", "v1/keys/*/*") -> bundle(me, s[2], s[3])
            on("PUT", "v1/messages/*") -> send(me, s[2], b)
            on("GET", "v1/messages") -> {
                val limit = (r.requestUrl!!.queryParameter("limit")?.toIntOrNull() ?: 100).coerceIn(1, 100)
                val after = r.requestUrl!!.queryParameter("cursor")?.toLongOrNull() ?: 0L
                val rest = me.device.queue.values.filter { it.first > after }
                val page = rest.take(limit)
                ok(obj("envelopes" to page.map { it.second }, "more" to (rest.size > limit), "cursor" to page.lastOrNull()?.first?.toString()))
            }
            on("POST", "v1/messages/ack") -> none(b.arr("guids").forEach { me.device.queue.remove(it.jsonPrimitive.content) })
            on("GET", "v1/blocks") -> ok(me.account.blocked.map { obj("account_id" to it, "nickname" to accounts[it]?.nickname) })
            on("PUT", "v1/blocks/*") -> none(me.account.blocked.add(accounts[s[2]]?.id ?: throw notFound()))
            on("DELETE", "v1/blocks/*") -> none(me.account.blocked.remove(s[2]))
            on("POST", "v1/reports") -> {
                accounts[b.req("account_id")] ?: throw notFound()
                none(reports.add(JsonObject(b + ("reporter" to JsonPrimitive(me.account.id)))))
            }
            on("GET", "v1/privacy") -> ok(privacy(me.account))
            on("PUT", "v1/privacy") -> with(me.account) {
                b.bool("discoverable_by_phone")?.let { discoverable = it }
                b.bool("show_last_seen")?.let { showLastSeen = it }
                ok(privacy(this))
            }
            on("GET", "v1/presence/*") -> {
                val a = accounts[s[2]] ?: throw notFound()
                val visible = a.showLastSeen && me.account.id !in a.blocked
                val online = visible && a.devices.values.any { it.link != null }
                ok(obj("visible" to visible, "online" to online, "last_seen_at" to if (visible && !online && a.lastSeen > 0) iso(a.lastSeen) else null))
            }
            on("GET", "v1/sessions") -> ok(sessions.values.filter { it.account === me.account }.map {
                obj("id" to it.id, "device_id" to it.device.id, "user_agent" to it.userAgent, "created_at" to iso(it.created),
                    "last_used_at" to iso(it.lastUsed), "current" to (it === me))
            })
            on("DELETE", "v1/sessions/*") -> none(revoke(sessions[s[2]]?.takeIf { it.account === me.account } ?: throw notFound()))
            on("PUT", "v1/registration-lock") -> with(me.account) {
                pin = b.req("pin")
                pinAttempts = PIN_ATTEMPTS
                none()
            }
            on("DELETE", "v1/registration-lock") -> with(me.account) {
                if (pin != null && b.req("pin") != pin) throw Fail(403, "invalid_pin", "Неверный PIN")
                none(run { pin = null })
            }
            on("GET", "v1/calls/turn") -> {
                // TURN REST credentials: the user name carries the expiry, the password is its HMAC.
                val user = "${now() / 1000 + TURN_TTL}:${me.account.id}"
                val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(turnSecret, "HmacSHA1")) }.doFinal(user.toByteArray())
                val host = r.requestUrl!!.host
                ok(obj("urls" to listOf("turn:$host:3478?transport=udp", "turn:$host:3478?transport=tcp"), "username" to user,
                    "credential" to Base64.getEncoder().encodeToString(mac), "ttl" to TURN_TTL))
            }
            on("PUT", "v1/devices/me/push") -> none(run { me.device.fcmToken = b.str("fcm_token") })
            on("POST", "v1/attachments") -> {
                val size = b.long("size")
                if (size <= 0 || size > MAX_ATTACHMENT) throw Fail(413, "too_large", "Файл слишком большой")
                val id = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                ok(state(Upload(id, size, me.account.id, now()).also { uploads[id] = it }))
            }
            on("GET", "v1/attachments/*/upload") -> ok(state(upload(me, s[2])))
            on("PUT", "v1/attachments/*/chunks/*") -> {
                val up = upload(me, s[2])
                val data = r.body.readByteArray()
                val offset = (s[4].toLongOrNull() ?: throw notFound()) * CHUNK
                if (offset > up.received) throw Fail(409, "offset_conflict", "Часть файла пропущена")
                if (offset + data.size > up.size || (data.size != CHUNK && offset + data.size != up.size)) {
                    throw Fail(400, "bad_chunk", "Неверный размер части файла")
                }
                data.copyInto(up.data, offset.toInt())
                up.received = maxOf(up.received, offset + data.size)
                ok(state(up))
            }
            on("GET", "v1/attachments/*") -> download(me, s[2], r.getHeader("Range"))
            else -> throw Fail(404, "not_found", "Нет такого метода")
        }
    }

    private fun requestOtp(b: JsonObject): MockResponse {
        val e164 = phone(b)
        val code = (1..6).joinToString("") { random.nextInt(10).toString() }
        // A repeated request for the same number keeps its challenge and replaces the code.
        val id = b.str("challenge_id")?.takeIf { challenges[it]?.e164 == e164 } ?: UUID.randomUUID().toString()
        val c = Challenge(id, e164, code, now() + OTP_TTL).also { challenges[id] = it }
        sms.send(e164, "Код подтверждения: $code")
        return ok(obj("challenge_id" to c.id, "expires_at" to iso(c.expires), "resend_after" to 60, "channel" to "sms", "code_length" to 6))
    }

    private fun verifyOtp(b: JsonObject): MockResponse {
        val c = challenges[b.req("challenge_id")]?.takeIf { now() < it.expires }
            ?: throw Fail(410, "code_expired", "Код устарел. Запросите новый.")
        if (b.req("code") != c.code) {
            if (--c.attempts <= 0) {
                challenges.remove(c.id)
                throw Fail(410, "code_expired", "Попытки закончились. Запросите новый код.")
            }
            throw Fail(400, "invalid_code", "Неверный код", "attempts_left" to c.attempts)
        }
        challenges.remove(c.id)
        return verified(c.e164, null)
    }

    private fun verified(e164: String, nickname: String?): MockResponse {
        val token = secret()
        regTokens[token] = RegToken(e164, nickname, now() + REG_TTL)
        val a = byPhone(e164)
        return ok(obj("registration_token" to token, "account_exists" to (a != null), "registration_lock" to (a?.pin != null)))
    }

    private fun registerDevice(b: JsonObject, userAgent: String?): MockResponse {
        val token = b.req("registration_token")
        val t = regTokens[token]?.takeIf { now() < it.expires }
            ?: throw Fail(401, "invalid_token", "Время на регистрацию истекло. Начните заново.")
        val existing = byPhone(t.e164)
        existing?.pin?.let { pin ->
            val given = b.str("registration_pin")
            if (given == null || existing.pinAttempts <= 0) throw Fail(423, "registration_locked", "Номер защищён PIN-кодом регистрации")
            if (given != pin) throw Fail(403, "invalid_pin", "Неверный PIN", "attempts_left" to --existing.pinAttempts)
            existing.pinAttempts = PIN_ATTEMPTS
        }
        val device = Device(1, b.int("registration_id"), b.obj("signed_prekey"), b.obj("kyber_last_resort"))
        device.prekeys.addAll(b.opt("prekeys"))
        device.kyber.addAll(b.opt("kyber_prekeys"))
        val identity = b.req("identity_key")
        regTokens.remove(token)
        // A new registration of the number replaces its device and keys; the old device's sessions
        // stay listed until they are revoked or log out, and get nothing sent to the account.
        val a = existing ?: Account(UUID.randomUUID().toString(), t.e164).also { accounts[it.id] = it }
        a.devices.clear()
        a.devices[device.id] = device
        a.identityKey = identity
        t.nickname?.let { a.nickname = it }
        b.str("name_ciphertext")?.let { a.profileCiphertext = it; a.profileVersion++ }
        val ses = Session(UUID.randomUUID().toString(), a, device, userAgent, now()).also { sessions[it.id] = it }
        return ok(obj("account_id" to a.id, "device_id" to device.id, "new_account" to (existing == null), "tokens" to issue(ses)))
    }

    private fun bundle(me: Session, accountId: String, device: String): MockResponse {
        val a = accounts[accountId] ?: throw notFound()
        val devices = if (device == "*") a.devices.values.toList() else listOfNotNull(a.devices[device.toIntOrNull()])
        if (devices.isEmpty()) throw notFound()
        // Each fetch takes one one-time EC key and one Kyber key; the Kyber last resort stays.
        return ok(obj("identity_key" to a.identityKey, "devices" to devices.map { d ->
            obj("device_id" to d.id, "registration_id" to d.registrationId, "signed_prekey" to d.signed,
                "kyber_prekey" to (d.kyber.removeFirstOrNull() ?: d.kyberLastResort), "prekey" to d.prekeys.removeFirstOrNull())
                .also { if (d.prekeys.size < LOW_EC || d.kyber.size < LOW_KYBER) d.link?.send(frame("prekeys_low", "ec_count" to d.prekeys.size, "kyber_count" to d.kyber.size)) }
        }))
    }

    private fun send(me: Session, to: String, b: JsonObject): MockResponse {
        val peer = accounts[to] ?: throw notFound()
        val messages = b.arr("messages").map { it.jsonObject }
        val given = messages.map { it.int("device_id") }.toSet()
        val missing = peer.devices.keys - given
        val extra = given - peer.devices.keys
        if (missing.isNotEmpty() || extra.isNotEmpty()) {
            throw Fail(409, "mismatched_devices", "Устройства собеседника изменились",
                "missing_devices" to missing.sorted(), "extra_devices" to extra.sorted())
        }
        val stale = messages.filter { peer.devices[it.int("device_id")]!!.registrationId != it.int("registration_id") }.map { it.int("device_id") }
        if (stale.isNotEmpty()) throw Fail(410, "stale_devices", "Собеседник переустановил приложение", "stale_devices" to stale)
        // client_guid is stable for one chat message: a repeat is answered, not queued again.
        val key = b.str("client_guid")?.let { "${me.account.id}/$it" }
        key?.let { sent[it] }?.let { return ok(obj("server_ts" to it)) }
        val ts = iso(now())
        val ephemeral = b.bool("ephemeral") == true
        if (me.account.id !in peer.blocked) for (m in messages) {
            val d = peer.devices.getValue(m.int("device_id"))
            val guid = UUID.randomUUID().toString()
            val env = obj("guid" to guid, "type" to m.int("type"), "source_account_id" to me.account.id, "source_device_id" to me.device.id,
                "server_ts" to ts, "urgent" to (b.bool("urgent") ?: true), "content" to m.req("content"))
            // Ephemeral messages (typing) reach only a device that is online and are never queued.
            if (!ephemeral) d.queue[guid] = ++seq to env
            d.link?.send(frame("env", "envelope" to env))
            // A device without a live link is woken by a push to its token.
            if (!ephemeral && d.link == null) d.fcmToken?.let(push::send)
        }
        if (key != null && !ephemeral) sent[key] = ts
        return ok(obj("server_ts" to ts))
    }

    private fun download(me: Session, id: String, range: String?): MockResponse {
        val up = uploads[id]?.takeIf { it.received == it.size } ?: throw notFound()
        if (now() - up.created > RETENTION) {
            uploads.remove(id)
            throw Fail(404, "not_found", "Файл больше не хранится")
        }
        if (range == null) return MockResponse().setBody(Buffer().write(up.data))
        val from = range.removePrefix("bytes=").removeSuffix("-").toLongOrNull()
        if (from == null || from >= up.size) {
            return MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${up.size}")
        }
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${up.size - 1}/${up.size}")
            .setBody(Buffer().write(up.data, from.toInt(), (up.size - from).toInt()))
    }

    /** The live link of one session: queued envelopes first, then queue_empty, then live ones. */
    private inner class Link(private val ses: Session) : WebSocketListener() {
        private var device: Device? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StandInServer) {
                val d = ses.device
                if (sessions[ses.id] !== ses) {
                    webSocket.close(4002, "session revoked")
                    return
                }
                d.link?.close(1000, "replaced")
                d.link = webSocket
                d.linkSession = ses.id
                device = d
                d.queue.values.forEach { webSocket.send(frame("env", "envelope" to it.second)) }
                webSocket.send(frame("queue_empty"))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@StandInServer) {
                val f = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
                if (f?.str("t") == "ack") f.opt("guids").forEach { device?.queue?.remove(it.jsonPrimitive.content) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            gone(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(this@StandInServer) {
            device?.takeIf { it.link === webSocket }?.let { it.link = null; it.linkSession = null }
            ses.account.lastSeen = now()
        }
    }

    private fun authed(r: RecordedRequest): Session {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        val ses = sessions.values.firstOrNull { it.access == token } ?: throw Fail(401, "unauthorized", "Требуется вход")
        if (now() >= ses.accessExpires) throw Fail(401, "token_expired", "Срок действия входа истёк")
        ses.lastUsed = now()
        ses.account.lastSeen = ses.lastUsed
        return ses
    }

    private fun issue(ses: Session): JsonObject {
        ses.access = secret()
        ses.refresh = secret()
        ses.accessExpires = now() + ACCESS_TTL
        return obj("access_token" to ses.access, "refresh_token" to ses.refresh, "expires_in" to ACCESS_TTL / 1000)
    }

    /** Ends a session: its tokens stop working and its live link is told and closed with 4002. */
    private fun revoke(ses: Session) {
        sessions.remove(ses.id)
        val d = ses.device.takeIf { it.linkSession == ses.id } ?: return
        d.link?.send(frame("session_revoked"))
        d.link?.close(4002, "session revoked")
        d.link = null
        d.linkSession = null
    }

    private fun upload(me: Session, id: String) = uploads[id]?.takeIf { it.owner == me.account.id } ?: throw notFound()
    private fun byPhone(e164: String) = accounts.values.firstOrNull { it.e164 == e164 }
    private fun byNickname(nick: String) = accounts.values.firstOrNull { it.nickname.equals(nick, ignoreCase = true) }
    private fun checkNickname(nick: String, self: Account?) {
        if (byNickname(nick)?.takeIf { it !== self } != null) throw Fail(409, "nickname_taken", "Этот ник уже занят")
    }
    private fun phone(b: JsonObject) = b.req("e164").also { if (!E164.matches(it)) throw Fail(400, "invalid_phone", "Неверный номер телефона") }

    private fun profile(a: Account) = obj("account_id" to a.id, "nickname" to a.nickname, "profile_ciphertext" to a.profileCiphertext,
        "profile_version" to a.profileVersion, "identity_key" to a.identityKey, "avatar_ciphertext" to a.avatarCiphertext)
    private fun privacy(a: Account) = obj("discoverable_by_phone" to a.discoverable, "registration_lock" to (a.pin != null), "show_last_seen" to a.showLastSeen)
    private fun state(u: Upload) = obj("id" to u.id, "received" to u.received, "chunk_size" to CHUNK, "complete" to (u.received == u.size))

    private fun secret() = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    private fun notFound() = Fail(404, "not_found", "Не найдено")
    private fun ok(body: Any) = MockResponse().json(j(body))
    private fun none(@Suppress("UNUSED_PARAMETER") done: Any? = null) = MockResponse().setResponseCode(204)
    private fun MockResponse.json(body: JsonElement) = setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun frame(t: String, vararg p: Pair<String, Any?>) = obj("t" to t, *p).toString()

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.req(k: String) = str(k) ?: throw Fail(400, "bad_request", "Нет поля $k")
    private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: throw Fail(400, "bad_request", "Нет поля $k")
    private fun JsonObject.int(k: String) = long(k).toInt()
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject ?: throw Fail(400, "bad_request", "Нет поля $k")
    private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: throw Fail(400, "bad_request", "Нет поля $k")
    private fun JsonObject.opt(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())

    private companion object {
        const val ACCESS_TTL = 15 * 60_000L
        const val OTP_TTL = 5 * 60_000L
        const val REG_TTL = 10 * 60_000L
        const val RETENTION = 30 * 86_400_000L
        const val TURN_TTL = 86_400
        const val PIN_ATTEMPTS = 5
        const val CHUNK = 1024 * 1024
        const val MAX_ATTACHMENT = 256L * 1024 * 1024
        const val LOW_EC = 10
        const val LOW_KYBER = 5
        val E164 = Regex("\\+[1-9]\\d{6,14}")

        fun j(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Collection<*> -> JsonArray(v.map(::j))
            else -> throw IllegalStateException("not JSON: $v")
        }

        /** A JSON object; null values are left out, as the app's Json leaves them out. */
        fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.filter { it.second != null }.associate { it.first to j(it.second) })

        fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        /** The one theme's chat background: a small vertical gradient. */
        fun backgroundPng(): ByteArray {
            val img = BufferedImage(64, 128, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until 128) for (x in 0 until 64) img.setRGB(x, y, (0x20 + y / 4 shl 16) or (0x30 + y / 3 shl 8) or 0x60 + y / 2)
            return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}

fun main(args: Array<String>) {
    val server = StandInServer(args.getOrElse(1) { "otp" }).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Minetix stand-in server at ${server.url}")
    Thread.currentThread().join()
}
