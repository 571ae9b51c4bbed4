/*
 * Keeps the database passphrase and the login session in a preferences DataStore, each encrypted
 * by KeystoreCrypto with its key name as associated data and stored as Base64. The session is
 * decrypted once during construction into a StateFlow, which saveSession and clearSession keep in
 * step with the stored copy. TokenProvider calls read tokens from that flow and block on the store
 * when writing. The ended flag becomes true only in sessionEnded and returns to false on the next
 * save.
 */
package ru.minetix.app.secure

import android.content.Context
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.minetix.app.net.TokenProvider
import ru.minetix.app.net.Tokens
import ru.minetix.app.net.apiJson

/**
 * Шифрованный кошелёк секретов: AEAD-envelope поверх DataStore.
 * Pass-фраза БД и сессия хранятся как `Base64(AEAD(payload, aad=name))`;
 * шифрование — через [KeystoreCrypto]. Здесь же реализация [TokenProvider]:
 * сессия в кошельке — единый источник токенов.
 */
class SecretStore(
    context: Context,
    private val crypto: KeystoreCrypto,
) : TokenProvider {

    private val ds: DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = {
            context.preferencesDataStoreFile(FILE)
        })

    private val dbKeyPref = stringPreferencesKey("db_key")
    private val sessionPref = stringPreferencesKey("session")

    /**
     * Runs during construction and blocks on disk I/O, so ds and sessionPref must stay declared
     * above this line.
     */
    private val _session = MutableStateFlow(loadSessionSync())
    val session: StateFlow<Session?> = _session.asStateFlow()

    /** Признак завершённой сессии (refresh больше не действителен). */
    private val _ended = MutableStateFlow(false)
    val ended: StateFlow<Boolean> = _ended.asStateFlow()

    private fun seal(plain: ByteArray, aad: String): String =
        Base64.encodeToString(crypto.encrypt(plain, aad), Base64.NO_WRAP)

    private fun open(enc: String, aad: String): ByteArray =
        crypto.decrypt(Base64.decode(enc, Base64.NO_WRAP), aad)

    /**
     * Synchronized on this instance, so two first calls cannot each generate and store a different
     * key. The first call stores 32 random bytes; later calls decrypt that stored value.
     */
    @Synchronized
    fun databasePassphrase(): ByteArray = runBlocking {
        val existing = ds.data.first()[dbKeyPref]
        if (existing != null) {
            open(existing, "db_key")
        } else {
            val fresh = ByteArray(32)
            SecureRandom().nextBytes(fresh)
            ds.edit { it[dbKeyPref] = seal(fresh, "db_key") }
            fresh
        }
    }

    /** Сессию, которую не удалось расшифровать или разобрать, считаем отсутствующей. */
    private fun loadSessionSync(): Session? = runBlocking {
        // A missing entry gives null, and runCatching turns failed decryption or parsing into null
        // as well.
        val enc = ds.data.first()[sessionPref] ?: return@runBlocking null
        runCatching {
            apiJson.decodeFromString(Session.serializer(), open(enc, "session").toString(Charsets.UTF_8))
        }.getOrNull()
    }

    suspend fun saveSession(s: Session) {
        // The "session" label must match the one passed to open in loadSessionSync.
        val enc = seal(apiJson.encodeToString(Session.serializer(), s).toByteArray(Charsets.UTF_8), "session")
        ds.edit { it[sessionPref] = enc }
        // Memory is updated only after the write returns, so a failed edit leaves the old session
        // in place.
        _session.value = s
        _ended.value = false
    }

    suspend fun clearSession() {
        ds.edit { it.remove(sessionPref) }
        _session.value = null
    }

    // TokenProvider
    override fun current(): Tokens? = _session.value?.tokens

    override fun update(tokens: Tokens) {
        // Without a current session the refreshed tokens are dropped.
        val s = _session.value ?: return
        runBlocking { saveSession(s.copy(tokens = tokens)) }
    }

    override fun sessionEnded() {
        runBlocking { clearSession() }
        // Set after the session is cleared, so a reader who sees true also finds session null.
        _ended.value = true
    }

    private companion object {
        const val FILE = "minetix_secrets"
    }
}
