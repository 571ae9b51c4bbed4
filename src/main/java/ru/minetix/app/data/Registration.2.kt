/*
 * Turns locally generated key material into the device registration request body. Every public
 * key, signature and name ciphertext is converted to standard base64 text through the shared
 * encoder.
 */
package ru.minetix.app.data

import java.util.Base64
import ru.minetix.app.crypto.GeneratedKeys
import ru.minetix.app.net.DeviceRegistrationBody
import ru.minetix.app.net.PreKeyDto
import ru.minetix.app.net.SignedPreKeyDto

/**
 * Кодировщик байтов тела регистрации устройства ([DeviceRegistrationBody])
 * в base64 (стандартный, с `=`).
 */
internal val b64: Base64.Encoder = Base64.getEncoder()

/**
 * An empty PIN is sent as null, and so is a missing name ciphertext. The signed pre-key, the Kyber
 * last-resort key and every one-time Kyber key must carry a signature, or `!!` throws a
 * NullPointerException before any request is built.
 */
fun buildRegistrationBody(
    token: String,
    pin: String?,
    k: GeneratedKeys,
    nameCiphertext: ByteArray?,
): DeviceRegistrationBody =
    DeviceRegistrationBody(
        registrationToken = token,
        twoFactorPin = pin?.takeIf { it.isNotEmpty() },
        registrationId = k.registrationId,
        identityKey = b64.encodeToString(k.identityPublic),
        signedPreKey =
            SignedPreKeyDto(
                k.signedPreKey.id,
                b64.encodeToString(k.signedPreKey.publicKey),
                b64.encodeToString(k.signedPreKey.signature!!),
            ),
        kyberLastResort =
            SignedPreKeyDto(
                k.kyberLastResort.id,
                b64.encodeToString(k.kyberLastResort.publicKey),
                b64.encodeToString(k.kyberLastResort.signature!!),
            ),
        // Одноразовые пре-ключи.
        oneTimePreKeys = k.preKeys.map { PreKeyDto(it.id, b64.encodeToString(it.publicKey)) },
        oneTimeKyberPreKeys =
            k.kyberPreKeys.map {
                // One-time Kyber keys are sent with their signatures, unlike the one-time EC
                // pre-keys above, which are sent as id and public key only.
                SignedPreKeyDto(it.id, b64.encodeToString(it.publicKey), b64.encodeToString(it.signature!!))
            },
        encryptedName = nameCiphertext?.let { b64.encodeToString(it) },
    )
