/*
 * Receives FCM callbacks. A new token goes to PushRegistrar. A push carries no content (messages
 * are end-to-end encrypted and wait in the server queue), so it only wakes the app: in the
 * background the queue is drained over REST, which lets Notifier show what arrived; on screen the
 * live connection is started instead.
 */
package ru.minetix.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.Messenger
import ru.minetix.app.secure.SecretStore

@AndroidEntryPoint(FirebaseMessagingService::class)
class PushService : Hilt_PushService() {
    @Inject lateinit var messenger: Messenger
    @Inject lateinit var secrets: SecretStore
    @Inject lateinit var registrar: PushRegistrar
    @Inject lateinit var connection: ChatConnection

    override fun onNewToken(token: String) {
        registrar.onNewToken(token)
    }

    /** Вызывается FCM на фоновом потоке; ждать здесь можно. */
    override fun onMessageReceived(message: RemoteMessage) {
        if (secrets.session.value == null) return
        if (AppVisibility.foreground) {
            connection.start()
        } else {
            runBlocking { runCatching { messenger.drainQueue() } }
        }
    }
}
