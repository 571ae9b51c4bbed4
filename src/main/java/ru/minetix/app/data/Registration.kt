/*
 * Declares the asynchronous contract for signing up. requestCode, verify and simpleRegister return
 * non-null results. register always returns a Session or throws, and its @Throws list exposes the
 * JCE exceptions as checked to Java callers.
 * Turns locally generated key material into the device registration request body. Every public
 * key, signature and name ciphertext is converted to standard base64 text through the shared
 * encoder.
 */
package ru.minetix.app.data

import java.security.InvalidAlgorithmParameterException
import java.util.Base64
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import ru.minetix.app.crypto.GeneratedKeys
import ru.minetix.app.net.DeviceRegistrationBody
import ru.minetix.app.net.PreKeyDto
import ru.minetix.app.net.SignedPreKeyDto
import ru.minetix.app.net.OtpChallenge
import ru.minetix.app.net.OtpVerified
import ru.minetix.app.secure.Session

/**
 * Контракт регистрации/первого входа.
 */
interface Registration {
    suspend fun mode(): String

    /**
     * challengeId may be omitted, so a request can be made with only the number.
     */
    suspend fun requestCode(
        e164: String,
        challengeId: String? = null,
    ): OtpChallenge

    suspend fun verify(
        challengeId: String,
        code: String,
    ): OtpVerified

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * The declared exceptions come from java.security and javax.crypto, so an implementation may
     * let a crypto failure escape instead of returning a value.
     */
    suspend fun register(
        e164: String,
        registrationToken: String,
        name: String,
        pin: String?,
    ): Session

    /**
     * Takes a nickname instead of a token, name and PIN, and like verify returns a registration token.
     */
    suspend fun simpleRegister(
        e164: String,
        nickname: String,
    ): OtpVerified
}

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
