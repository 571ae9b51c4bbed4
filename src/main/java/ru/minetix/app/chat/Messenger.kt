/*
 * Sends text, attachment, voice and call messages to a peer, and exposes shared flows for incoming
 * messages, call signals and typing expiry times. A text message is stored and its conversation
 * updated before delivery. Attachments and voice notes are first prepared under a freshly
 * generated message id, then passed to a common send path. Crypto calls such as reading the
 * profile key are confined to one single-threaded dispatcher.
 */
package ru.minetix.app.chat

import android.net.Uri
import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import ru.minetix.app.crypto.KeyFactory
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.crypto.address
import ru.minetix.app.data.Prefs
import ru.minetix.app.data.ProfileCipher
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentKind
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.MessageStatus
import ru.minetix.app.db.ProcessedEnvelopeEntity
import ru.minetix.app.db.ReactionEntity
import ru.minetix.app.db.SignalDao
import ru.minetix.app.media.Attachments
import ru.minetix.app.media.CorruptAttachmentException
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.Envelope
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.OutgoingMessages
import ru.minetix.app.net.PreKeyDto
import ru.minetix.app.net.PreKeyUpload
import ru.minetix.app.net.Profile
import ru.minetix.app.net.SignedPreKeyDto
import ru.minetix.app.proto.AttachmentPointer
import ru.minetix.app.proto.CallMessage
import ru.minetix.app.proto.Content
import ru.minetix.app.proto.ContentCodec
import ru.minetix.app.proto.DataMessage
import ru.minetix.app.proto.DeleteMessage
import ru.minetix.app.proto.Quote
import ru.minetix.app.proto.Reaction
import ru.minetix.app.proto.ReceiptMessage
import ru.minetix.app.proto.TypingMessage
import ru.minetix.app.push.AppVisibility
import ru.minetix.app.secure.SecretStore

/**
 * Sends and receives chat messages. Crypto operations run on [crypto], a
 * dispatcher with parallelism 1, so session state is never touched by two
 * coroutines at once.
 */
class Messenger(
	private val api: MinetixApi,
	internal val store: SignalStore,
	private val signal: SignalDao,
	internal val chat: ChatDao,
	private val secrets: SecretStore,
	/**
	 * Downloads are launched on the given scope, so they keep running after the onData call that
	 * started them returns.
	 */
	private val scope: CoroutineScope,
	private val attachments: Attachments,
	private val prefs: Prefs,
) {
	private val crypto = Dispatchers.IO.limitedParallelism(1)
	private val random = SecureRandom()
	/* the peer whose chat is on screen, or null */
	val openPeer = MutableStateFlow<String?>(null)

	/**
	 * Has no replay, so emissions made while nobody collects are lost; up to 64 items can wait for
	 * slow collectors before emit suspends.
	 */
	private val _incoming = MutableSharedFlow<Incoming>(extraBufferCapacity = 64)
	val incoming = _incoming.asSharedFlow()

	/**
	 * Call signals get a larger buffer: 256 pending items before emit suspends or tryEmit fails.
	 */
	private val _calls = MutableSharedFlow<CallSignal>(extraBufferCapacity = 256)
	val calls = _calls.asSharedFlow()

	/** Who is currently typing: peerId to expiry time */
	private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())
	val typing = _typing.asStateFlow()

	private val inFlight = Mutex()
	private val sending = mutableSetOf<String>() // гард от параллельной отправки одного msgId
	private val handleLock = Mutex()
	/** Мьютекс [drainQueue]: очередь не забирается параллельно. */
	private val drainLock = Mutex()

	/** Send a call message to the peer; [urgent] is passed on to delivery */
	suspend fun sendCall(peerId: String, msg: CallMessage, urgent: Boolean) {
		deliver(peerId, Content(call = msg), urgent, ephemeral = false)
	}

	/** Record a call event in the conversation */
	suspend fun noteCall(peerId: String, text: String, at: Long, unread: Boolean) {
		touchConversation(peerId, text, at, unread)
	}

	/** The signed-in account id; throws if nobody is signed in */
	private fun myId(): String =
		secrets.session.value?.accountId ?: error("не выполнен вход")

	private suspend fun myProfileKey(): ByteArray =
		withContext(crypto) { store.profileKey() }

	/**
	 * Draws 16 bytes from SecureRandom, so each message id carries 128 random bits with no counter
	 * or clock.
	 */
	private fun newMessageId(): ByteArray {
		val id = ByteArray(16)
		random.nextBytes(id)
		return id
	}

	/** Send a text message. [quote] is an optional reply-to to the specified message */
	suspend fun sendText(peerId: String, text: String, quote: MessageEntity? = null) {
		val id = newMessageId()
		val now = System.currentTimeMillis()
		// With no quote, the last three fields are all null. Otherwise the preview, when preview
		// returns one, is cut to at most 200 characters, and the quoted message's direction is
		// copied.
		val entity = MessageEntity(
			id.hex(), peerId, true,
			text, now, null, MessageStatus.SENDING,
			quote?.id,
			quote?.let { preview(it.text, chat.attachment(it.id))?.take(200) },
			quote?.let { it.outgoing },
		)
		// The message is stored and the conversation touched before delivery, so the message shows
		// locally before sending starts.
		chat.insertMessage(entity)
		touchConversation(peerId, text, now, false)
		deliverMessage(entity, null)
	}

	/** Send a media file as an attachment. [quote] is an optional reply-to */
	suspend fun sendAttachment(peerId: String, uri: Uri, caption: String, quote: MessageEntity? = null) {
		val id = newMessageId()
		val mid = id.hex()
		// The same id is used in hex as the preparation key and as raw bytes for sending, which
		// links the prepared file to its message.
		val prepared = attachments.prepare(uri, mid)
		sendPrepared(peerId, id, prepared, caption, quote)
	}

	/** Send a recorded voice note with its waveform */
	suspend fun sendVoice(peerId: String, rec: File, durationMs: Int, waveform: ByteArray, quote: MessageEntity? = null) {
		val id = newMessageId()
		val mid = id.hex()
		val prepared = attachments.prepareVoice(rec, mid, durationMs, waveform)
		// Voice notes always go out with an empty caption.
		sendPrepared(peerId, id, prepared, "", quote)
	}

	/*
	 * Saves an outgoing message with its one attachment to the local chat database, updates the
	 * conversation summary, and then sends the message on a background coroutine. preview builds the
	 * short text for both the chat list and reply quotes.
	 */

	/** Сохраняет подготовленное исходящее (текст + вложение) и отправляет. */
	private suspend fun sendPrepared(
		peerId: String, id: ByteArray, att: AttachmentEntity,
		caption: String, quote: MessageEntity? = null,
	) {
		val now = System.currentTimeMillis()
		val msg = MessageEntity(
			id.hex(), peerId, true, caption, now, null, MessageStatus.SENDING,
			quoteId = quote?.id,                       // цитата
			quoteText = quote?.let { preview(it.text, chat.attachment(it.id)) }?.take(200),
			quoteOutgoing = quote?.outgoing,
		)
		chat.putAttachment(att)
		chat.insertMessage(msg)
		touchConversation(peerId, preview(caption, att), now, incoming = false)
		// This runs only after the local writes, and sendPrepared returns without waiting for the
		// send to finish.
		scope.launch { sendStored(msg) }
	}

	/** Краткий текст для списка чатов. */
	fun preview(text: String, att: AttachmentEntity?): String {
		if (att == null) return text
		// Kinds 1 to 4 have fixed labels, and any other kind falls back to the file label.
		val base = when (att.kind) {
			AttachmentKind.IMAGE -> "📷 Фото"
			AttachmentKind.VIDEO -> "🎬 Видео"
			AttachmentKind.VOICE -> "🎤 Голосовое"
			AttachmentKind.AUDIO -> "🎵 " + (att.fileName ?: "Аудио")
			else -> "📎 " + (att.fileName ?: "Файл")
		}
		// A blank caption gives just the label; kind 4 with no fileName and text "x" gives "🎵
		// Аудио · x".
		return if (text.isBlank()) base else "$base · $text"
	}

	/*
	 * Sends already-stored outgoing messages. An unfinished attachment is uploaded first, and failures
	 * are written back through ChatDao. A mutex-guarded set of message ids stops the same message from
	 * being sent twice at once. resendPending walks the pending outgoing messages and hands recent
	 * ones to sendStored, and onAppStart resets interrupted downloads.
	 */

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
			if (att != null && att.state != AttachmentState.UPLOADED) {
				try {
					chat.setAttachmentState(m.id, AttachmentState.UPLOADING, att.progress)
					// Each progress callback launches its write on the class scope without
					// awaiting it, so the upload callback never suspends.
					att = attachments.upload(att) { progress ->
						scope.launch { chat.setAttachmentProgress(m.id, AttachmentState.UPLOADING, progress) }
						Unit
					}
					chat.putAttachment(att)
				} catch (e: CancellationException) {
					throw e
				} catch (e: Exception) {
					Log.w("Messenger", "вложение не загружено: " + e.message)
					chat.setAttachmentState(m.id, AttachmentState.FAILED, 0)
					chat.setStatus(m.id, MessageStatus.FAILED, null)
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

	/*
	 * Sends chat messages, reactions and read receipts for a chat. It reads and updates local state
	 * through the chat store and builds protocol DataMessage objects wrapped in Content. These go to
	 * deliver with the peer id. Outgoing message status moves through 0 on resend, then 1 after
	 * delivery or -1 on failure, so retry can pick up failed messages.
	 */

	/** Повторная отправка исходящего сообщения со статусом ошибки (-1): статус сбрасывается в 0. */
	suspend fun retry(messageId: String) {
		val m = chat.message(messageId) ?: return
		// Only outgoing messages in the failed state are resent; incoming or already delivered
		// ones return silently, so repeated calls do nothing.
		if (!m.outgoing || m.status != MessageStatus.FAILED) return
		// The status is reset before resending, so a message whose resend is in progress is no
		// longer seen as failed.
		chat.setStatus(m.id, MessageStatus.SENDING, null)
		sendStored(m)
	}

	/** Отправка сохранённого сообщения с вложением; статус 1 при успехе, -1 при ошибке. */
	private suspend fun deliverMessage(m: MessageEntity, att: AttachmentEntity?) {
		val me = myId()
		// The quoted author is our own id when the quoted message was outgoing; a null
		// quoteOutgoing counts as the peer's message.
		val quote = m.quoteId?.let {
			Quote(it.unhex(), uuidBytes(if (m.quoteOutgoing == true) me else m.peerId), m.quoteText)
		}
		// A pointer is built only for an UPLOADED attachment with a CDN key; any other
		// attachment leaves the list empty.
		val pointers = when {
			att != null && att.state == AttachmentState.UPLOADED && att.cdnKey != null -> listOf(
				AttachmentPointer(
					cdnKey = att.cdnKey, key = att.keyMaterial, digest = att.digest, size = att.size,
					contentType = att.contentType, fileName = att.fileName, kind = att.kind,
					width = att.width, height = att.height,
					durationMs = att.durationMs, waveform = att.waveform, thumbnail = att.thumbnail),
			)
			else -> emptyList()
		}
		// Вложение ещё не загружено на CDN — отправлять нечего.
		if (att != null && pointers.isEmpty()) {
			chat.setStatus(m.id, MessageStatus.FAILED, null)
			return
		}
		val dm = DataMessage(
			messageId = m.id.unhex(),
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
			val guid = UUID.nameUUIDFromBytes(m.id.unhex()).toString()
			val sentAt = deliver(m.peerId, content, true, false, guid)
			chat.markSent(m.id, sentAt)
		} catch (e: Exception) {
			Log.w("Messenger", "отправка не удалась: ${e.message}")
			chat.setStatus(m.id, MessageStatus.FAILED, null)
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
			messageId = newMessageId(),
			sentAtMs = System.currentTimeMillis(),
			reaction = Reaction(
				emoji = emoji, remove = remove, targetMessageId = target.id.unhex(),
				targetAuthorAci = uuidBytes(targetAuthor)),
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

	/*
	 * Sends receipts and typing events to a peer by wrapping them in Content and passing them to
	 * deliver. deliver encodes the content once, builds the encrypted messages on the crypto
	 * dispatcher and posts them through the API. All sends share one mutex, so only one delivery runs
	 * at a time. Receipts and typing events swallow failures. deliver itself rethrows any status other
	 * than 409 or 410, and after three failed attempts it throws the last error.
	 */
	// Receipt and typing senders and the delivery routine that encrypts and sends a
	// message, retrying on conflicts.

	/**
	 * Отправляет квитанцию типа [type] по сообщениям [ids].
	 * Ошибки доставки только логируются.
	 */
	private suspend fun sendReceipt(peerId: String, type: Int, ids: List<String>) {
		val payload = ReceiptMessage(
			type = type,
			messageIds = ids.map { it.unhex() },
			timestampMs = System.currentTimeMillis(),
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
			action = if (started) 0 else 1,
			timestampMs = System.currentTimeMillis(),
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
		// Encoding runs once, outside the loop, and only buildOutgoingMessages is repeated on each
		// attempt, so a retry after 409 or 410 sends freshly built messages.
		val plaintextProto = ContentCodec.encode(content)
		// Holds the most recent ApiException; if it is still null after the loop, an
		// IllegalStateException is thrown instead.
		var lastError: Exception? = null
		repeat(3) { attempt ->
			// шифрование — на диспетчере crypto
			val messages = withContext(crypto) {
					buildOutgoingMessages(peerId, plaintextProto)
			}
			try {
				val resp = api.sendMessages(
					peerId,
					OutgoingMessages(
						clientGuid = guid,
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
					withContext(crypto) { resetExtraAndMissingSessions(e, peerId) }
				} else if (e.status == 410) {
					// 410: обработать и повторить попытку
					withContext(crypto) { resetStaleSessions(e, peerId) }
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

	/*
	 * Sets up encrypted sessions with a peer's devices and processes incoming envelopes. startSessions
	 * fetches the peer's key bundle and builds one session per listed device in the store. Each
	 * incoming envelope goes through handle under a shared lock. It is skipped if its guid was already
	 * recorded; otherwise it is decrypted on a background dispatcher, decoded into content and routed
	 * by dispatch to data, call, receipt and typing handling. The guid is recorded afterwards whether
	 * or not decryption succeeded.
	 */

	internal suspend fun startSessions(peerId: String, device: String) {
		val bundle = api.bundle(peerId, device)
		// A single identity key from the bundle is shared by the pre-key bundles of all listed
		// devices.
		val idKey = IdentityKey(dec.decode(bundle.identityKey))
		for (d in bundle.devices) {
			// A device may have no one-time pre-key, in which case key id -1 and a null key go
			// into the PreKeyBundle.
			val prekey = d.prekey?.let { ECPublicKey(dec.decode(it.publicKey)) }
			val spk = ECPublicKey(dec.decode(d.signedPreKey.publicKey))
			val kpk = KEMPublicKey(dec.decode(d.kyberPreKey.publicKey))
			val pkb = PreKeyBundle(
				d.registrationId, d.deviceId, d.prekey?.keyId ?: -1, prekey,
				d.signedPreKey.keyId, spk, dec.decode(d.signedPreKey.signature),
				idKey,
				d.kyberPreKey.keyId, kpk, dec.decode(d.kyberPreKey.signature),
			)
			SessionBuilder(store, address(peerId, d.deviceId)).process(pkb)
		}
	}

	// ── входящее ────────────────────────────────────────────────────────────

	/** Обрабатывает один входящий конверт под общим замком. */
	suspend fun handle(env: Envelope): Boolean = handleLock.withLock { handleLocked(env); true }

	private suspend fun handleLocked(env: Envelope) {
		// Уже обработанный конверт (по guid) пропускаем
		if (chat.processedCount(env.guid) > 0) return

		// Decryption runs on the crypto dispatcher. A duplicate-message error is silent and any
		// other failure is logged; both yield null, so the envelope is still marked processed
		// below.
		val plain: ByteArray? = try {
			withContext(crypto) { decryptEnvelope(env) }
		} catch (e: DuplicateMessageException) {
			null // уже расшифровано — без warn
		} catch (e: Exception) {
			null.also { Log.w("Messenger", "не расшифровано ${env.guid}: ${e.javaClass.simpleName} ${e.message}") }
		}
		if (plain != null) {
			val content = runCatching { ContentCodec.decode(plain) }.getOrNull()
			if (content != null) {
				// If the server timestamp fails to parse as an ISO-8601 instant, the local clock
				// is used instead.
				val ts = runCatching { Instant.parse(env.serverTs).toEpochMilli() }
					.getOrDefault(System.currentTimeMillis())
				dispatch(env.sourceAccountId, content, ts)
			}
		}
		// This runs even when decryption or decoding failed, so such an envelope is not handled
		// again.
		chat.markProcessed(ProcessedEnvelopeEntity(env.guid, System.currentTimeMillis()))
	}

	private suspend fun dispatch(from: String, c: Content, serverTs: Long) {
		c.data?.let { onData(from, it, serverTs) }
		c.call?.let { _calls.tryEmit(CallSignal(from, it, serverTs)) }
		c.receipt?.let { r ->
			val ids = r.messageIds.map { it.hex() }
			// Receipt type 1 raises the listed messages to READ and any other type raises them to
			// DELIVERED; an empty id list makes no database call.
			if (ids.isNotEmpty()) chat.raiseStatus(ids, if (r.type == 1) MessageStatus.READ else MessageStatus.DELIVERED)
		}
		// Typing action 0 stores the sender with the current time, and any other action removes
		// the sender.
		c.typing?.let { t ->
			_typing.update { cur ->
				if (t.action == 0) cur + (from to System.currentTimeMillis()) else cur - from
			}
		}
	}

	/*
	 * Turns one incoming data message from a peer into local database changes: a reaction, a chat
	 * wipe, deletion of one of the peer's own messages, or a new text or attachment message. For a new
	 * message the row is inserted first, and only a row that was not already there goes on to store
	 * its attachment, update the conversation, emit an incoming event, possibly start a download and
	 * send a receipt. openPeer, together with app visibility, decides whether the message counts as
	 * read at once, and the typing map loses the sender's entry.
	 */

	// ---- приём ----

	private suspend fun onData(from: String, d: DataMessage, serverTs: Long) {
		// ключ профиля отправителя принимаем только длиной 32 байта
		d.profileKey?.takeIf { it.size == 32 }?.let { rememberProfileKey(from, it) }
		val me = myId()
		// A reaction is handled on its own, so any text or attachment in the same message is
		// ignored; a missing target id or emoji drops it silently.
		d.reaction?.let { r ->
			val mid = r.targetMessageId?.hex() ?: return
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
		d.delete?.targetMessageId?.hex()?.let { targetHex ->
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
		val messageId = d.messageId?.hex() ?: return
		// напечатал и прислал — больше не печатает
		_typing.update { it - from }

		val quotedHex = d.quote?.messageId?.hex()
		// Same fallback as for clearChat: the sender's time wins whenever it is positive.
		val sentAt = if (d.sentAtMs > 0) d.sentAtMs else serverTs
		val msg = MessageEntity(
			messageId, from, outgoing = false, text = text,
			sentAt = sentAt, serverTs = serverTs, status = MessageStatus.RECEIVED,
			quoteId = quotedHex, quoteText = d.quote?.text,
			quoteOutgoing = d.quote?.authorAci?.let { it.contentEquals(uuidBytes(me)) }
		)
		// такая строка уже есть — дубль, пропускаем
		if (chat.insertMessage(msg) == -1L) return

		var att: AttachmentEntity? = null
		if (pointer != null) {
			// Kinds outside 1..5, such as 0 or 9, are stored as 5. The MIME type is cut to 100
			// characters.
			val kind = pointer.kind.takeIf { it in AttachmentKind.IMAGE..AttachmentKind.DOCUMENT } ?: AttachmentKind.DOCUMENT
			val mime = pointer.contentType?.take(100) ?: "application/octet-stream"
			// A thumbnail over 16000 bytes or a waveform over 256 bytes is stored as null instead
			// of rejecting the message.
			val entity = AttachmentEntity(
				messageId, kind, mime, pointer.fileName?.take(200),
				pointer.size, pointer.width, pointer.height, pointer.durationMs,
				pointer.thumbnail?.takeIf { thumb -> thumb.size <= 16000 },
				pointer.cdnKey, pointer.key, pointer.digest, null, AttachmentState.REMOTE, 0,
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
		if (att != null && (att.kind == AttachmentKind.IMAGE || att.kind == AttachmentKind.VOICE) && att.size <= 20L * 1024 * 1024) {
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

	/*
	 * Downloads a message's attachment through Attachments and records its progress and outcome in
	 * ChatDao. A mutex-guarded set of keys lets only one download per message run at a time. Only
	 * states 2 and -1 start a download.
	 */

	suspend fun download(messageId: String) {
		val att = chat.attachment(messageId) ?: return
		// Качаем pending/failed; уже скачанное или скачивающееся пропускаем.
		if (att.state != AttachmentState.REMOTE && att.state != AttachmentState.FAILED) return
		// Ключ с префиксом dl:, чтобы не спутать с id отправки.
		val slot = inFlight.withLock { sending.add("dl:$messageId") }
		// A false add means another call already holds this message's key, so this call returns
		// without changing any state.
		if (!slot) return
		try {
			chat.setAttachmentState(messageId, AttachmentState.DOWNLOADING, 0)
			// The callback cannot suspend, so each progress value is written in a coroutine
			// launched on scope.
			val onProgress: (Int) -> Unit = { progress ->
				scope.launch { chat.setAttachmentProgress(messageId, AttachmentState.DOWNLOADING, progress) }
			}
			val updated = attachments.download(att, onProgress)
			chat.putAttachment(updated)
		} catch (e: CancellationException) {
			// Rethrown so that cancellation is not caught below and recorded as a failure state.
			throw e
		} catch (e: CorruptAttachmentException) {
			Log.w("Messenger", "вложение повреждено: ${e.message}")
			chat.setAttachmentState(messageId, AttachmentState.CORRUPT, 0)  // обрыв ретраем, порча — нет
		} catch (e: Exception) {
			Log.w("Messenger", "вложение не скачано: ${e.message}")
			// Other failures get -1, which the check at the top accepts, so a later call retries;
			// -2 never passes that check.
			chat.setAttachmentState(messageId, AttachmentState.FAILED, 0)
		} finally {
			// Runs on every outcome, so a failed or cancelled download frees its key and can be
			// started again.
			inFlight.withLock { sending.remove("dl:$messageId") }
		}
	}

	/*
	 * Deletes a whole chat or a single message from local storage, optionally first sending the peer a
	 * message about it. Both public paths end in wipe, which removes stored files, attachment rows,
	 * reactions and message rows. After that, the conversation row is rewritten so its preview matches
	 * the newest message still left.
	 */

	/** Удаляет сообщения вместе с файлами, вложениями и реакциями, пачками по 500. */
	private suspend fun wipe(ids: List<String>) {
		// Within each batch, files and dependent rows are removed before the message rows. For
		// example, 1,200 ids run as batches of 500, 500 and 200.
		for (part in ids.chunked(500)) {
			attachments.deleteFiles(part)
			chat.deleteAttachments(part)
			chat.deleteReactions(part)
			chat.deleteMessages(part)
		}
	}

	private suspend fun wipeChat(peerId: String, before: Long) {
		val ids = chat.messageIdsOfPeer(peerId, before)
		wipe(ids)
		// When no messages remain, the conversation and its call records are dropped instead of
		// updated.
		if (chat.messageCount(peerId) == 0) {
			chat.deleteConversation(peerId)
			chat.deleteCallsOf(peerId)
			return
		}
		// Otherwise the preview is rebuilt from the newest remaining message and unread is reset
		// to 0. A null last message gives a null preview here.
		val last = chat.lastMessage(peerId)
		// Without a conversation row, nothing is written.
		val conversation = chat.conversation(peerId) ?: return
		chat.putConversation(
			conversation.copy(
				lastText = last?.let { preview(it.text, chat.attachment(it.id)) },
				unread = 0,
			),
		)
	}

	/**
	 * Удалить чат полностью. forBoth — не просто у себя, а у собеседника тоже.
	 */
	suspend fun deleteChat(peerId: String, forBoth: Boolean) {
		val now = System.currentTimeMillis()
		if (forBoth) {
			// The end-session message goes out before anything is deleted locally.
			deliver(
				peerId,
				Content(
					data = DataMessage(
						messageId = newMessageId(),
						sentAtMs = now,
						profileKey = myProfileKey(),
						clearChat = true,
					),
				),
				false,
				false,
			)
		}
		// Passes the largest possible before value, so no smaller cutoff applies.
		wipeChat(peerId, Long.MAX_VALUE)
	}

	/**
	 * Удалить сообщение. forBoth — отправить собеседнику запрос на удаление этого сообщения.
	 */
	suspend fun deleteMessage(m: MessageEntity, forBoth: Boolean) {
		if (forBoth) {
			deliver(
				m.peerId,
				Content(
					data = DataMessage(
						messageId = newMessageId(),
						sentAtMs = System.currentTimeMillis(),
						profileKey = myProfileKey(),
						delete = DeleteMessage(targetMessageId = m.id.unhex()),
					),
				),
				false,
				false,
			)
		}
		// Unlike wipeChat, this keeps the conversation even when it is empty and leaves unread
		// unchanged. A missing last message gives an empty preview rather than null.
		wipe(listOf(m.id))
		val last = chat.lastMessage(m.peerId)
		val conversation = chat.conversation(m.peerId) ?: return
		chat.putConversation(
			conversation.copy(
				lastText = last?.let { preview(it.text, chat.attachment(it.id)) } ?: "",
			),
		)
	}

	/*
	 * Keeps the local conversation rows for chat peers in step with incoming messages and with the
	 * peers' profiles from the server. Each method reads a row from ChatDao, merges in new data and
	 * writes it back with putConversation. The profile-key path fetches the peer's profile, decrypts
	 * its name and avatar with ProfileCipher, and rereads the row just before saving so that newer
	 * fields are not lost. Failed network calls and failed decryption become null instead of
	 * exceptions.
	 */

	suspend fun openConversation(p: Profile, localName: String? = null): ConversationEntity {
		val peerId = p.accountId
		val entity = chat.conversation(peerId)?.let {
			// An existing row keeps its own displayName over localName, and keeps its stored
			// nickname only when the profile has none.
			it.copy(nickname = p.nickname ?: it.nickname, displayName = it.displayName ?: localName)
		} ?: ConversationEntity(
			peerId = peerId,
			nickname = p.nickname,
			displayName = localName,
			lastAt = System.currentTimeMillis(),
		)
		chat.putConversation(entity)
		return entity
	}

	private suspend fun touchConversation(peerId: String, text: String?, at: Long, incoming: Boolean) {
		val c = chat.conversation(peerId) ?: runCatching {
			api.profile(peerId)
		}.getOrNull().let { ConversationEntity(peerId, it?.nickname, lastAt = at) }
		chat.putConversation(
			c.copy(
				lastText = text,
				lastAt = maxOf(c.lastAt, at),
				unread = c.unread + if (incoming) 1 else 0,
			),
		)
	}

	private suspend fun rememberProfileKey(peerId: String, key: ByteArray) {
		val existing = chat.conversation(peerId)
		// The network is skipped only when the same key is already stored and a name has already
		// been decrypted.
		if (existing?.profileKey?.contentEquals(key) == true && existing.displayName != null) return
		val profile = runCatching { api.profile(peerId) }.getOrNull()
		val base = (existing ?: ConversationEntity(peerId, profile?.nickname, lastAt = System.currentTimeMillis()))
			.copy(profileKey = key)
		applyProfile(base, profile)
	}

	/**
	 * Расшифровывает и сохраняет имя/аватарку пира из его [Profile].
	 */
	private suspend fun applyProfile(base: ConversationEntity, p: Profile?) {
		val key = base.profileKey

		val name = if (key != null && p?.profileCiphertext != null) {
			runCatching {
				ProfileCipher.decryptName(key, dec.decode(p.profileCiphertext))
			}.getOrNull()
		} else null

		val avatar = when {
			// Without a key or a profile, the stored avatar is kept.
			key == null || p == null -> base.avatar
			p.avatarCiphertext == null -> null  // аватара в профиле нет — снимаем у себя
			else -> runCatching {
				ProfileCipher.decryptBytes(key, dec.decode(p.avatarCiphertext))
			}.getOrNull()
		}

		// Перечитываем актуальную строку, чтобы не затереть её старым снимком.
		val current = chat.conversation(base.peerId) ?: base
		chat.putConversation(
			current.copy(
				profileKey = key ?: current.profileKey,
				displayName = name ?: current.displayName,
				nickname = p?.nickname ?: current.nickname,
				avatar = if (p == null) current.avatar else avatar,
				profileVersion = p?.profileVersion ?: current.profileVersion,
			),
		)
	}

	/** Переспросить профиль и применить его, если версия на сервере отличается от локальной или аватарка ещё не загружена. */
	suspend fun refreshProfile(peerId: String) {
		val current = chat.conversation(peerId) ?: return
		val p = runCatching { api.profile(peerId) }.getOrNull() ?: return
		// With the same version 3 but no stored avatar while the server has one, the profile is
		// still applied so the avatar gets loaded.
		if (p.profileVersion == current.profileVersion && (current.avatar != null || p.avatarCiphertext == null)) return
		applyProfile(current, p)
	}

	/*
	 * Ties the server API, the local chat database and the Signal key store together for per-peer
	 * actions: blocking, identity-change flags, safety numbers and pre-key refills. Server calls come
	 * before local writes, so a failed request leaves local state unchanged. Key material is created
	 * and stored on the crypto dispatcher, and only the public parts leave it, packed into one upload.
	 */

	/** Block or unblock a peer on the server and record it on the local conversation. */
	suspend fun setBlocked(peerId: String, blocked: Boolean) {
		val v = if (blocked) 1 else 0
		// The server call runs first, so if it throws, the local conversation keeps its old
		// blocked value.
		if (blocked) api.block(peerId) else api.unblock(peerId)
		// If no local conversation exists for the peer, only the server is updated.
		chat.conversation(peerId)?.let { chat.putConversation(it.copy(blocked = v)) }
	}

	/** A peer's identity differs from the stored one:
	 *  flag the conversation so the user can verify. */
	fun onIdentityChanged(peerId: String) {
		// Runs without waiting, so callers need not suspend, and the flag may be written after
		// this returns.
		scope.launch { chat.setIdentityChanged(peerId, 1) }
	}

	/** Safety-number fingerprint to compare out-of-band with a peer. Null if no
	 *  identity key is stored for them. Runs on the crypto dispatcher. */
	suspend fun safetyNumber(peerId: String): String? = withContext(crypto) {
		// With no stored identity key for the peer there is nothing to compare, so the result is
		// null.
		val remote = signal.identity(peerId) ?: return@withContext null
		val me = store.identityKeyPair.publicKey
		NumericFingerprintGenerator(5200)
			.createFor(
				/* version = */ 2,
				/* localIdentifier = */ uuidBytes(myId()),
				/* localIdentityKey = */ me,
				/* remoteIdentifier = */ uuidBytes(peerId),
				/* remoteIdentityKey = */ IdentityKey(remote.identityKey),
			)
			.displayableFingerprint
			.displayText
	}

	/** User accepted the peer's new identity: clear the identity-change flag. */
	suspend fun acceptIdentity(peerId: String) {
		chat.setIdentityChanged(peerId, 0)
	}

	/** Generate a fresh batch of one-time EC pre-keys and signed Kyber pre-keys,
	 *  store them locally and upload them. Key generation and signing run on the
	 *  crypto dispatcher; the upload runs afterwards. */
	suspend fun replenishKeys(ec: Int = KeyFactory.PREKEYS, kyber: Int = KeyFactory.KYBER_PREKEYS) {
		val up = withContext(crypto) {
			val identity = store.identityKeyPair
			// Every Kyber record in one batch gets this same timestamp.
			val sigTs = System.currentTimeMillis()

			// one-time EC pre-keys
			val base = (signal.maxPreKeyId() ?: 0) + 1
			// Ids continue after the highest stored id. For example, a stored maximum of 120 with
			// ec = 100 gives ids 121 to 220, and an empty store starts at 1.
			val otks = buildList {
				for (i in 0 until ec) {
					val id = base + i
					val pair = ECKeyPair.generate()
					// The private record is stored before its public key is queued, so every
					// uploaded key has a local record. If the upload fails, these records stay
					// stored.
					store.storePreKey(id, PreKeyRecord(id, pair))
					add(PreKeyDto(id, enc.encodeToString(pair.publicKey.serialize())))
				}
			}

			// Kyber pre-keys, each signed with the identity key
			val kbase = (signal.maxKyberPreKeyId() ?: 0) + 1
			val skys = buildList {
				for (i in 0 until kyber) {
					val id = kbase + i
					val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
					val pub = kp.publicKey.serialize()
					// The signature covers exactly the serialized public key bytes that are
					// uploaded beside it.
					val sig = identity.privateKey.calculateSignature(pub)
					store.storeKyberPreKey(id, KyberPreKeyRecord(id, sigTs, kp, sig))
					add(SignedPreKeyDto(id, enc.encodeToString(pub), enc.encodeToString(sig)))
				}
			}
			PreKeyUpload(otks, skys)
		}
		// This runs after leaving the crypto dispatcher, on the caller's context.
		api.putKeys(up)
	}

	/*
	 * Drains the server message queue page by page and cleans up old processed chat records.
	 * drainQueue holds drainLock, passes each envelope to handle, and acks only the envelopes that
	 * handle applied. pruneProcessed deletes processed messages older than seven days through ChatDao.
	 */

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
