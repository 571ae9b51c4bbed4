/*
 * Implements libsignal's protocol store by turning each load, store, contains and remove call into
 * SignalDao reads and writes, wrapping and unwrapping serialized records. Identity handling is
 * trust-on-first-use: saveIdentity records a peer's first key and reports later key changes
 * through onIdentityChanged, while isTrustedIdentity refuses outgoing traffic to a key that
 * differs from the stored one. A local identity must already be stored, since every local accessor
 * goes through local(). Sessions are addressed by the "account.deviceId" string from key(), and
 * one-time and last-resort Kyber prekeys are consumed differently in markKyberPreKeyUsed.
 */
package ru.minetix.app.crypto

import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

import ru.minetix.app.db.IdentityEntity
import ru.minetix.app.db.KyberPreKeyEntity
import ru.minetix.app.db.KyberUsedEntity
import ru.minetix.app.db.LocalIdentityEntity
import ru.minetix.app.db.PreKeyEntity
import ru.minetix.app.db.SessionEntity
import ru.minetix.app.db.SignalDao
import ru.minetix.app.db.SignedPreKeyEntity

// Реализация Signal-хранилища поверх SignalDao: libsignal ничего не знает
// о БД, мы даём ему ключи/сессии по требованию. Личности + сессии — здесь же.
//
// Доверие ключей идёт через TOFU — на смену личности собеседника вызываем
// onIdentityChanged. Совпадение ключа проверяет saveIdentity.
class SignalStore(
    private val dao: SignalDao,
    private val onIdentityChanged: (peer: String) -> Unit,
) : SignalProtocolStore {

    /**
     * Shared by getIdentityKeyPair, getLocalRegistrationId and profileKey, so calling any of them
     * before a local identity is stored throws IllegalStateException.
     */
    private fun local(): LocalIdentityEntity =
        dao.localIdentity() ?: error("нет ключей устройства — нужна регистрация")

    override fun getIdentityKeyPair(): IdentityKeyPair = IdentityKeyPair(local().keyPair)
    override fun getLocalRegistrationId(): Int = local().registrationId

    /** Profile key устройства из локальной личности. */
    fun profileKey(): ByteArray = local().profileKey

    /**
     * An unknown peer gets its key stored with now as the first-seen time and null in the next
     * field. An identical key writes nothing. A different key is stored with existing.firstSeen
     * kept and now in the field the first save left null, then the callback fires and
     * REPLACED_EXISTING is returned.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange {
        val now = System.currentTimeMillis()
        val existing = dao.identity(address.name)
        if (existing == null) {
            // TOFU: первый ключ собеседника считаем доверенным.
            dao.putIdentity(IdentityEntity(address.name, identityKey.serialize(), now, null, 0))
            return IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }
        // Compares the serialized key bytes by content, because two IdentityKey objects for the
        // same key are not equal by reference.
        return if (existing.identityKey.contentEquals(identityKey.serialize())) {
            IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        } else {
            dao.putIdentity(IdentityEntity(address.name, identityKey.serialize(), existing.firstSeen, now, 0))
            // Runs only after the new key is persisted, so a callback that calls getIdentity
            // already sees the replacement.
            onIdentityChanged(address.name)
            IdentityKeyStore.IdentityChange.REPLACED_EXISTING
        }
    }

    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        dao.identity(address.name)?.let { IdentityKey(it.identityKey) }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        // Входящие принимаем с любым ключом (смену ловит saveIdentity),
        // исходящие — только на известный ключ или первому ключу (TOFU).
        if (direction == IdentityKeyStore.Direction.RECEIVING) return true
        // With no stored key, outgoing traffic is allowed (first use). With a stored key that
        // differs, this returns false until saveIdentity replaces it.
        val existing = dao.identity(address.name) ?: return true
        return existing.identityKey.contentEquals(identityKey.serialize())
    }

    /**
     * A missing id throws InvalidKeyIdException instead of returning null; the signed and Kyber
     * loaders below follow the same rule.
     */
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        dao.preKey(preKeyId)?.let { PreKeyRecord(it) }
            ?: throw InvalidKeyIdException("нет prekey $preKeyId")

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) =
        dao.putPreKey(PreKeyEntity(preKeyId, record.serialize()))

    override fun containsPreKey(preKeyId: Int): Boolean = dao.preKey(preKeyId) != null
    override fun removePreKey(preKeyId: Int) = dao.removePreKey(preKeyId)

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        dao.signedPreKey(signedPreKeyId)?.let { SignedPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("нет signed prekey $signedPreKeyId")

    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        dao.signedPreKeys().map { SignedPreKeyRecord(it) }

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        dao.putSignedPreKey(SignedPreKeyEntity(signedPreKeyId, record.serialize(), System.currentTimeMillis()))

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        dao.signedPreKey(signedPreKeyId) != null

    override fun removeSignedPreKey(signedPreKeyId: Int) = dao.removeSignedPreKey(signedPreKeyId)

    /**
     * Unlike the other prekey lookups, the DAO returns an entity here, so the serialized record is
     * read from its record field.
     */
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        dao.kyberPreKey(kyberPreKeyId)?.record?.let { KyberPreKeyRecord(it) }
            ?: throw InvalidKeyIdException("нет kyber prekey $kyberPreKeyId")

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        dao.kyberPreKeys().map { KyberPreKeyRecord(it) }

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        dao.putKyberPreKey(KyberPreKeyEntity(kyberPreKeyId, record.serialize(), false, System.currentTimeMillis()))

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        dao.kyberPreKey(kyberPreKeyId) != null

    /**
     * An unknown id returns silently. A key that is not last-resort is deleted on first use. A
     * last-resort key stays stored, but each combination of Kyber id, signed prekey id and base
     * key may pass only once.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        val pk = dao.kyberPreKey(kyberPreKeyId) ?: return
        if (!pk.lastResort) {
            dao.removeKyberPreKey(kyberPreKeyId) // одноразовый
            return
        }
        // last-resort: один раз на [kyberId]+[spkId]+[baseKey] (защита ReusedBaseKey)
        val baseKeyHex = baseKey.serialize().joinToString("") { "%02x".format(it) }
        // The base key is hex-encoded, so bytes 0x05 0xAB become "05ab". A count above zero means
        // this same combination was already used, so the message is rejected.
        if (dao.kyberUsedCount(kyberPreKeyId, signedPreKeyId, baseKeyHex) > 0) {
            throw ReusedBaseKeyException("повтор первого сообщения")
        }
        // The use is recorded only after the check passes, so the first message with a given
        // combination succeeds and any repeat throws.
        dao.putKyberUsed(KyberUsedEntity(kyberPreKeyId, signedPreKeyId, baseKeyHex))
    }

    /**
     * A missing session yields a new empty SessionRecord, whereas loadExistingSessions throws
     * NoSessionException for any missing address.
     */
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        dao.session(address.key())?.let { SessionRecord(it) } ?: SessionRecord()

    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { a -> dao.session(a.key())?.let { SessionRecord(it) } ?: throw NoSessionException("нет сессии с $a") }

    /**
     * Drops device id 1, so only the account's other device ids with stored sessions are returned.
     */
    override fun getSubDeviceSessions(name: String): List<Int> =
        dao.sessionDevices(name).filter { it != 1 }

    /** Id устройств контакта, с которыми у нас уже есть сессия,
     * отсортированные по возрастанию. */
    fun devicesWithSessions(account: String): List<Int> =
        dao.sessionDevices(account).sorted()

    /**
     * Name and deviceId are stored alongside the combined key so that sessionDevices and
     * deleteSessions can query by account name.
     */
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        dao.putSession(SessionEntity(address.key(), address.name, address.deviceId, record.serialize()))

    /**
     * A stored record without a sender chain counts as no session, so this returns false for it.
     */
    override fun containsSession(address: SignalProtocolAddress): Boolean =
        dao.session(address.key())?.let { SessionRecord(it).hasSenderChain() } ?: false

    override fun deleteSession(address: SignalProtocolAddress) = dao.deleteSession(address.key())
    override fun deleteAllSessions(name: String) = dao.deleteSessions(name)

    // Sender Key не поддерживается.
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? = null
    /**
     * Sender keys are dropped on store, and loadSenderKey always returns null.
     */
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) {}
}
