/*
 * Runs phone-number onboarding: it reads the registration mode, requests and verifies one-time
 * codes or does simple registration, and finally registers the device with generated keys.
 * `register` generates keys off the main thread, stores their private records through KeysDao and
 * keeps them in `pending`. If the server call fails, a retry then reuses the same keys. Once the
 * server accepts the device, the session goes to SessionSink, and the encrypted name is sent again
 * as a profile update.
 */
package ru.minetix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minetix.app.crypto.GeneratedKeys
import ru.minetix.app.crypto.KeyFactory
import ru.minetix.app.db.KeysDao
import ru.minetix.app.db.KyberPreKeyEntity
import ru.minetix.app.db.LocalIdentityEntity
import ru.minetix.app.db.PreKeyEntity
import ru.minetix.app.db.SignedPreKeyEntity
import ru.minetix.app.net.OtpChallenge
import ru.minetix.app.net.OtpVerified
import ru.minetix.app.net.ProfileUpdate
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.secure.Session

/**
 * [Registration] поверх [MinetixApi] и локального хранилища ключей.
 *
 * Создание ключей выполняется на `Dispatchers.Default`. Секретные ключи
 * сохраняются локально **до** регистрации устройства на сервере.
 *
 * Имя шифруется ключом профиля; после регистрации устройства оно ещё раз
 * отправляется через обновление профиля.
 *
 * Сессию отдаём через [SessionSink].
 */
class RegistrationRepository(
    private val api: MinetixApi,
    private val keyFactory: KeyFactory,
    private val keys: KeysDao,
    private val sessions: SessionSink,
) : Registration {
    /** Режим регистрации из конфигурации сервера. */
    override suspend fun mode(): String = api.config().registrationMode

    override suspend fun simpleRegister(
        e164: String,
        nickname: String,
    ): OtpVerified = api.simpleRegister(e164, nickname)

    override suspend fun requestCode(
        e164: String,
        challengeId: String?,
    ): OtpChallenge = api.requestOtp(e164, challengeId)

    override suspend fun verify(
        challengeId: String,
        code: String,
    ): OtpVerified = api.verifyOtp(challengeId, code)

    /**
     * Сгенерированные ключи этой сессии. При повторной попытке регистрации
     * используются они же; сбрасываются после успешной регистрации устройства.
     */
    private var pending: GeneratedKeys? = null

    override suspend fun register(
        e164: String,
        registrationToken: String,
        name: String,
        pin: String?,
    ): Session {
        // If an earlier attempt failed after generation, `pending` is non-null, so both generation
        // and the local write are skipped. The stored private keys then keep matching the public
        // keys sent to the server.
        val generated =
            pending ?: withContext(Dispatchers.Default) { keyFactory.generate() }.also {
                pending = it
                // Секреты — локально, до отправки на сервер.
                val now = System.currentTimeMillis()
                // The Kyber list holds the one-time keys with `lastResort` false, followed by the
                // last-resort key with `lastResort` true, all stamped with the same `now`.
                keys.replaceAll(
                    LocalIdentityEntity(
                        id = 0,
                        registrationId = it.registrationId,
                        keyPair = it.identityKeyPair,
                        profileKey = it.profileKey,
                        createdAt = now,
                    ),
                    SignedPreKeyEntity(
                        id = it.signedPreKeyRecord.id,
                        record = it.signedPreKeyRecord.record,
                        createdAt = now,
                    ),
                    it.preKeyRecords.map { pk -> PreKeyEntity(pk.id, pk.record) },
                    // Kyber: одноразовые ключи и last-resort ключ.
                    it.kyberPreKeyRecords.map { kp -> KyberPreKeyEntity(kp.id, kp.record, false, now) } +
                        KyberPreKeyEntity(
                            id = it.kyberLastResortRecord.id,
                            record = it.kyberLastResortRecord.record,
                            lastResort = true,
                            createdAt = now,
                        ),
                )
            }

        // A blank or whitespace-only name gives null, so no ciphertext is built and the later
        // profile update is skipped. The session still receives the trimmed name, which may be
        // empty.
        val displayName = name.trim().takeIf { it.isNotEmpty() }
        val encrypted = displayName?.let { ProfileCipher.encryptName(generated.profileKey, it) }

        // Регистрация устройства вместе с ключами.
        val registered =
            api.registerDevice(buildRegistrationBody(registrationToken, pin, generated, encrypted))
        // Reached only after `registerDevice` returns. If it throws, `pending` keeps the keys for
        // the next attempt.
        pending = null

        val session =
            Session(
                registered.accountId,
                registered.deviceId,
                e164,
                name.trim(),
                registered.tokens,
            )
        // The session is saved before the profile update, so a failing update cannot lose it.
        sessions.save(session)

        // Best-effort: ошибка обновления профиля не срывает регистрацию.
        if (encrypted != null) {
            // `runCatching` swallows any exception from `updateProfile`, so the saved session is
            // returned either way.
            runCatching {
                api.updateProfile(ProfileUpdate(encryptedName = b64.encodeToString(encrypted)))
            }
        }
        return session
    }
}
