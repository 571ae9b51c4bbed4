/*
 * Ties the server API, the local chat database and the Signal key store together for per-peer
 * actions: blocking, identity-change flags, safety numbers and pre-key refills. Server calls come
 * before local writes, so a failed request leaves local state unchanged. Key material is created
 * and stored on the crypto dispatcher, and only the public parts leave it, packed into one upload.
 */
package ru.minetix.app.chat

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.SignalDao
import ru.minetix.app.net.PreKeyDto
import ru.minetix.app.net.PreKeyUpload
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.SignedPreKeyDto

class Messenger(
    private val api: MinetixApi,
    private val store: SignalStore,
    private val signal: SignalDao,
    private val chat: ChatDao,
    private val scope: CoroutineScope,
    private val crypto: CoroutineDispatcher,
) {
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
    suspend fun replenishKeys(ec: Int = 100, kyber: Int = 50) {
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
}
