/*
 * Starts notifications, the messenger and push registration once per process, then ties the
 * realtime chat connection to whether the app is visible. Background jobs run on the injected
 * scope inside runCatching, so their failures are dropped. A process-wide lifecycle observer sets
 * the foreground flag and drives the connection. A session ended by the server is wiped locally.
 */
package ru.minetix.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.minetix.app.calls.CallManager
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.Messenger
import ru.minetix.app.data.SessionManager
import ru.minetix.app.data.Themes
import ru.minetix.app.push.AppVisibility
import ru.minetix.app.push.Notifier
import ru.minetix.app.push.PushRegistrar

@HiltAndroidApp(Application::class)
class MinetixApp : Hilt_MinetixApp() {
    @Inject lateinit var scope: CoroutineScope
    @Inject lateinit var themes: Themes
    @Inject lateinit var calls: CallManager
    @Inject lateinit var connection: ChatConnection
    @Inject lateinit var messenger: Messenger
    @Inject lateinit var notifier: Notifier
    @Inject lateinit var push: PushRegistrar
    @Inject lateinit var sessions: SessionManager

    override fun onCreate() {
        super.onCreate()

        notifier.start()

        // ошибки старта мессенджера не должны ронять приложение
        scope.launch { runCatching { messenger.onAppStart() } }

        push.init()
        push.register()

        // сеанс завершил сервер — стираем всё, что осталось от аккаунта
        scope.launch { sessions.ended.collect { if (it) runCatching { sessions.wipe() } } }

        // realtime-соединение держим, пока приложение видно (или идёт звонок)
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                AppVisibility.foreground = true
                connection.start()
                scope.launch { runCatching { themes.refresh() } }
                // When the app comes back to the foreground with a chat open, that chat's
                // notifications are cleared and it is marked read, since the user now sees it.
                messenger.openPeer.value?.let { peer ->
                    notifier.clear(peer)
                    scope.launch { runCatching { messenger.markChatRead(peer) } }
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                AppVisibility.foreground = false
                // An active call keeps the connection alive in the background; otherwise the
                // connection stops when the app leaves the screen.
                if (!calls.inCall) {
                    connection.stop()
                }
            }
        })
    }
}
