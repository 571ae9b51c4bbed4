/*
 * Binds the device's FCM token to the signed-in account: init brings up Firebase, register sends
 * the current token once a session exists, and onNewToken (from PushService) sends a rotated one.
 * Failures are dropped: without a token the app still works over its live connection.
 */
package ru.minetix.app.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.secure.SecretStore

/** Регистрация FCM-токена на сервере. Отвязку при выходе делает SessionManager. */
class PushRegistrar(
    private val ctx: Context,
    private val api: MinetixApi,
    private val secrets: SecretStore,
    private val scope: CoroutineScope,
) {
    /** Без настроек Firebase (google-services) пушей просто нет. */
    fun init() {
        runCatching { FirebaseApp.initializeApp(ctx) }
    }

    /** Отправить текущий токен, если есть сессия. */
    fun register() {
        if (secrets.session.value == null) return
        scope.launch {
            val token = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
            if (token != null) send(token)
        }
    }

    /** Новый токен от FCM. */
    fun onNewToken(token: String) {
        if (secrets.session.value == null) return
        scope.launch { send(token) }
    }

    private suspend fun send(token: String) {
        runCatching { api.setPushToken(token) }
    }
}
