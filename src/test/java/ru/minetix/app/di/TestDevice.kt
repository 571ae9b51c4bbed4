/*
 * One installation of the app for tests: its objects joined as di/AppModule joins them, reaching
 * the stand-in server. A second installation in the same test gets its own files, databases and
 * preferences through a Context of its own.
 */
package ru.minetix.app.di

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.Messenger
import ru.minetix.app.contacts.ContactsRepository
import ru.minetix.app.crypto.LibsignalKeyFactory
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.data.Prefs
import ru.minetix.app.data.RegistrationRepository
import ru.minetix.app.data.SessionManager
import ru.minetix.app.media.Attachments
import ru.minetix.app.net.AuthInterceptor
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.TokenAuthenticator
import ru.minetix.app.push.PushRegistrar
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore
import ru.minetix.stubs.AndroidKeyStoreProvider
import ru.minetix.stubs.server.StandInServer

class TestDevice(server: StandInServer, val ctx: Context = ApplicationProvider.getApplicationContext()) {
    init { AndroidKeyStoreProvider.install() }

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val secrets = SecretStore(ctx, KeystoreCrypto())
    val db = openDatabase(ctx, secrets)
    val keys = db.keys()
    val chat = db.chat()
    val api: MinetixApi = run {
        val base = OkHttpClient()
        lateinit var api: MinetixApi
        val authed = base.newBuilder().addInterceptor(AuthInterceptor(secrets))
            .authenticator(TokenAuthenticator(secrets) { rt -> api.refreshBlocking(rt) }).build()
        MinetixApi(server.url, base, authed).also { api = it }
    }
    val prefs = Prefs(ctx)
    val attachments = Attachments(ctx, api, chat)
    val messenger = Messenger(
        api, SignalStore(db.signal()) { peer -> scope.launch { chat.setIdentityChanged(peer, 1) } },
        db.signal(), chat, secrets, scope, attachments, prefs,
    )
    val connection = ChatConnection(api, secrets, messenger, scope)
    val push = PushRegistrar(ctx, api, secrets, scope)
    val contacts = ContactsRepository(ctx, api, secrets)
    val sessions = SessionManager(secrets, api, keys, db.signal(), chat, connection, push, contacts, attachments, prefs)
    val registration = RegistrationRepository(api, LibsignalKeyFactory(), keys, sessions)

    /** Another phone: the same app in a folder of its own. */
    class Install(base: Context, private val dir: File) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this
        override fun getFilesDir() = File(dir, "files").apply { mkdirs() }
        override fun getCacheDir() = File(dir, "cache").apply { mkdirs() }
        override fun getDatabasePath(name: String) = File(dir, "databases/$name").apply { parentFile!!.mkdirs() }
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            baseContext.getSharedPreferences("${dir.name}-$name", mode)
    }

    companion object {
        fun other(server: StandInServer, name: String): TestDevice {
            val app = ApplicationProvider.getApplicationContext<Context>()
            return TestDevice(server, Install(app, File(app.cacheDir, name)))
        }

        /** Runs the main looper (view models) until [done] or 30 s. */
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
