/*
 * Declares the asynchronous contract for signing up. requestCode, verify and simpleRegister return
 * nullable results. register always returns a Session or throws, and its @Throws list exposes the
 * JCE exceptions as checked to Java callers.
 */
package ru.minetix.app.data

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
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
    ): OtpChallenge?

    suspend fun verify(
        challengeId: String,
        code: String,
    ): OtpVerified?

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
        pin: String,
    ): Session

    /**
     * Takes a nickname instead of a token, name and PIN, and like verify may return null.
     */
    suspend fun simpleRegister(
        e164: String,
        nickname: String,
    ): OtpVerified?
}
