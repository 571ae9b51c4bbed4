/*
 * Handles switching between signed-in sessions by clearing local state held in several stores and
 * in SecretStore. save wipes the previous session's Signal tables, chats and attachment files
 * before storing the new session. Only after that does it start the connection and push
 * registration. logout runs the same wipe after notifying the server, and also clears contacts,
 * keys and prefs; that full wipe also runs alone when the server ends the session. The session and
 * ended flows are read straight from SecretStore.
 */
package ru.minetix.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.contacts.ContactsRepository
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.KeysDao
import ru.minetix.app.db.SignalDao
import ru.minetix.app.media.Attachments
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.push.PushRegistrar
import ru.minetix.app.secure.SecretStore
import ru.minetix.app.secure.Session

/**
 * Управление сессией: save() сбрасывает локальные данные прошлой сессии, сохраняет новую
 * и запускает соединение (ChatConnection) и регистрацию пушей.
 * logout() уведомляет сервер (ошибки игнорируются) и стирает всё локально:
 * контакты, ключи, состояние Signal, чаты, вложения, prefs и саму сессию.
 */
class SessionManager(
    private val store: SecretStore,
    private val api: MinetixApi,
    private val keys: KeysDao,
    private val signal: SignalDao,
    private val chat: ChatDao,
    private val connection: ChatConnection,
    private val push: PushRegistrar,
    private val contacts: ContactsRepository,
    private val attachments: Attachments,
    private val prefs: Prefs,
) : SessionSink {

    /**
     * Read-through to the store, so the value turns null only when store.clearSession runs at the
     * end of logout.
     */
    val session: StateFlow<Session?> get() = store.session
    val ended: StateFlow<Boolean> get() = store.ended

    /**
     * Wiping happens before saveSession, so the new session is stored only over cleared Signal and
     * chat data.
     */
    override suspend fun save(session: Session) {
        // Сбрасываем Signal-состояние прошлой сессии
        withContext(Dispatchers.IO) {
            signal.clearSessions()
            signal.clearIdentities()
            signal.clearKyberUsed()
        }
        chat.clearAll()
        // файлы вложений прошлой сессии
        attachments.clearFiles()
        store.saveSession(session)
        // Connection and push start only after the new session has been stored.
        connection.start()
        push.register()
    }

    suspend fun logout() {
        // The connection stops before any server call or local wipe.
        connection.stop()
        // ошибки сервера не мешают локальному выходу
        runCatching { api.setPushToken(null) }  // отвязываем пуш-токен на сервере
        // A failure here still lets the local wipe below run.
        runCatching { api.logout() }
        wipe()
    }

    /**
     * Локальная часть выхода. Её же запускает приложение, когда сеанс завершил сервер
     * (refresh отвергнут или session_revoked), чтобы от прежнего аккаунта ничего не осталось.
     */
    suspend fun wipe() {
        contacts.clear()
        keys.clearAll()
        withContext(Dispatchers.IO) {
            signal.clearSessions()
            signal.clearIdentities()
            signal.clearKyberUsed()
        }
        chat.clearAll()
        attachments.clearFiles()
        prefs.clear()
        // The session is cleared last, so observers see logout only after all other data is gone.
        store.clearSession()
    }
}
