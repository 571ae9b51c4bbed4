/*
 * Sets up encrypted sessions with a peer's devices and processes incoming envelopes. startSessions
 * fetches the peer's key bundle and builds one session per listed device in the store. Each
 * incoming envelope goes through handle under a shared lock. It is skipped if its guid was already
 * recorded; otherwise it is decrypted on a background dispatcher, decoded into content and routed
 * by dispatch to data, call, receipt and typing handling. The guid is recorded afterwards whether
 * or not decryption succeeded.
 */
package ru.minetix.app.chat

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.crypto.address
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.ProcessedEnvelopeEntity
import ru.minetix.app.net.Envelope
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.proto.Content
import ru.minetix.app.proto.ContentCodec

class Messenger(
    private val api: MinetixApi,
    private val store: SignalStore,
    private val chat: ChatDao,
    private val fileLoader: FileLoader,
) {

    private val crypto: CoroutineDispatcher = Dispatchers.Default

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

        // Decryption runs on Dispatchers.Default. A duplicate-message error is silent and any
        // other failure is logged; both yield null, so the envelope is still marked processed
        // below.
        val plain: ByteArray? = try {
            withContext(crypto) { decrypt(env) }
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
            val ids = r.messageIds.map(::hex)
            // Receipt type 1 raises the listed messages to status 3 and any other type raises them
            // to 2; an empty id list makes no database call.
            if (ids.isNotEmpty()) chat.raiseStatus(ids, if (r.type == 1) 3 else 2)
        }
        // Typing action 0 stores the sender with the current time, and any other action removes
        // the sender.
        c.typing?.let { t ->
            _typing.update { cur ->
                if (t.action == 0) cur + (from to System.currentTimeMillis()) else cur - from
            }
        }
    }
}
