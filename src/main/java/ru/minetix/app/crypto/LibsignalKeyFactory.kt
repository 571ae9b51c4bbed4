/*
 * Builds a new libsignal key bundle: an identity key pair, a signed EC prekey, a batch of one-time
 * EC prekeys, a signed Kyber-1024 last-resort key and a batch of signed one-time Kyber keys. Each
 * prekey is emitted twice with the same id, as a PublicPreKey holding the public bytes and as a
 * PrivateRecord holding the serialized libsignal record. The identity private key signs every
 * signed key, and the injected random source picks the ids and the profile key.
 */
package ru.minetix.app.crypto

import java.security.SecureRandom
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * The injected SecureRandom only chooses ids and the profile key; the key pairs themselves come
 * from libsignal's own generate calls.
 */
class LibsignalKeyFactory(
    private val random: SecureRandom = SecureRandom(),
) : KeyFactory {
    override fun generate(
        preKeys: Int,
        kyberPreKeys: Int,
    ): GeneratedKeys {
        val identityKeyPair = IdentityKeyPair.generate()
        // This private key signs the signed prekey, the last-resort Kyber key and every one-time
        // Kyber key.
        val identityPrivateKey = identityKeyPair.privateKey
        // One timestamp is shared by the signed prekey record and all Kyber records.
        val nowMillis = System.currentTimeMillis()

        val registrationId = KeyHelper.generateRegistrationId(false)

        // Key ids are picked at random but kept inside the 24-bit id range
        val signedPreKeyId = random.nextInt(0xFFFFFE) + 1
        val signedKeyPair = ECKeyPair.generate()
        val signedPublicBytes = signedKeyPair.publicKey.serialize()
        // The signature covers exactly the serialized public bytes that are later published in
        // signedPreKey.
        val signedSignature = identityPrivateKey.calculateSignature(signedPublicBytes)
        val signedPreKeyRecord =
            SignedPreKeyRecord(
                signedPreKeyId,
                nowMillis,
                signedKeyPair,
                signedSignature,
            )

        // The base falls in 1..0xFFFFFE - preKeys, so the consecutive ids base..base + preKeys - 1
        // stay at or below 0xFFFFFD; with preKeys = 100 the base is at most 16777114 and the top
        // id at most 16777213. preKeys must stay below 0xFFFFFE, or nextInt gets a non-positive
        // bound and throws.
        val preKeyBase = random.nextInt(0xFFFFFE - preKeys) + 1
        val preKeyPublics = ArrayList<PublicPreKey>(preKeys)
        val preKeyRecords = ArrayList<PrivateRecord>(preKeys)
        for (offset in 0 until preKeys) {
            val id = preKeyBase + offset
            val pair = ECKeyPair.generate()
            // One-time EC prekeys are unsigned, so the signature field keeps its null default.
            preKeyPublics.add(PublicPreKey(id, pair.publicKey.serialize()))
            preKeyRecords.add(
                PrivateRecord(id, PreKeyRecord(id, pair).serialize()),
            )
        }

        // The last-resort Kyber key takes the id right after the one-time Kyber keys
        val kyberBase = random.nextInt(0xFFFFFD - kyberPreKeys) + 1
        // With kyberPreKeys = 50 the base is at most 16777163, the one-time ids end at base + 49,
        // and the last-resort id is base + 50, which is at most 16777213.
        val lastResortId = kyberBase + kyberPreKeys
        val lastResortKemPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val lastResortPublic = lastResortKemPair.publicKey.serialize()
        val lastResortSignature = identityPrivateKey.calculateSignature(lastResortPublic)
        val kyberLastResortRecord =
            KyberPreKeyRecord(
                lastResortId,
                nowMillis,
                lastResortKemPair,
                lastResortSignature,
            )

        val kyberPublics = ArrayList<PublicPreKey>(kyberPreKeys)
        val kyberRecords = ArrayList<PrivateRecord>(kyberPreKeys)
        for (offset in 0 until kyberPreKeys) {
            val id = kyberBase + offset
            val kemPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val publicBytes = kemPair.publicKey.serialize()
            // The same signature goes into both the public entry and the private record.
            val signature = identityPrivateKey.calculateSignature(publicBytes)
            kyberPublics.add(PublicPreKey(id, publicBytes, signature))
            kyberRecords.add(
                PrivateRecord(
                    id,
                    KyberPreKeyRecord(id, nowMillis, kemPair, signature).serialize(),
                ),
            )
        }

        // The profile key is 32 bytes taken directly from the random source.
        val profileKey = ByteArray(32).also(random::nextBytes)

        return GeneratedKeys(
            identityKeyPair = identityKeyPair.serialize(),
            identityPublic = identityKeyPair.publicKey.serialize(),
            registrationId = registrationId,
            signedPreKey =
                PublicPreKey(
                    signedPreKeyId,
                    signedPublicBytes,
                    signedSignature,
                ),
            signedPreKeyRecord =
                PrivateRecord(
                    signedPreKeyId,
                    signedPreKeyRecord.serialize(),
                ),
            kyberLastResort =
                PublicPreKey(
                    lastResortId,
                    lastResortPublic,
                    lastResortSignature,
                ),
            kyberLastResortRecord =
                PrivateRecord(
                    lastResortId,
                    kyberLastResortRecord.serialize(),
                ),
            preKeys = preKeyPublics,
            preKeyRecords = preKeyRecords,
            kyberPreKeys = kyberPublics,
            kyberPreKeyRecords = kyberRecords,
            profileKey = profileKey,
        )
    }
}
