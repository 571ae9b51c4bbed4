/*
 * Sends text, attachment, voice and call messages to a peer, and exposes shared flows for incoming
 * messages, call signals and typing expiry times. A text message is stored and its conversation
 * updated before delivery. Attachments and voice notes are first prepared under a freshly
 * generated message id, then passed to a common send path. Crypto calls such as reading the
 * profile key are confined to one single-threaded dispatcher.
 */
package ru.minetix.app.chat

import android.net.Uri
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.data.Prefs
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.SignalDao
import ru.minetix.app.media.Attachments
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.proto.CallMessage
import ru.minetix.app.proto.Content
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
	private val scope: CoroutineScope,
	private val attachments: Attachments,
	private val prefs: Prefs,
) {
	private val crypto = Dispatchers.IO.limitedParallelism(1)
	private val sendLock = Mutex()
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
	private val sending = mutableSetOf<String>()
	private val handleLock = Mutex()
	private val drainLock = Mutex()

	/** Send a call message to the peer; [urgent] is passed on to delivery */
	suspend fun sendCall(peerId: String, msg: CallMessage, urgent: Boolean) {
		deliver(peerId, Content(msg = msg), urgent, ephemeral = false)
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
			text, now, null, 0,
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

}
