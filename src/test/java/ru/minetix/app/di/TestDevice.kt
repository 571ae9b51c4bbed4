/*
 * One installation of the app for tests: its objects joined by di/AppModule, reaching the
 * stand-in server through the minetix.server property. A second installation in the same test gets
 * its own files, databases and preferences through a Context of its own.
 */
package ru.minetix.app.di

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import ru.minetix.app.net.MinetixApi
import ru.minetix.stubs.AndroidKeyStoreProvider
import ru.minetix.stubs.server.StandInServer

class TestDevice(
    server: StandInServer,
    val ctx: Context = ApplicationProvider.getApplicationContext(),
    interceptor: Interceptor? = null,
) {
    init {
        AndroidKeyStoreProvider.install()
        System.setProperty("minetix.server", server.url)
    }

    val scope = AppModule.appScope()
    val secrets = AppModule.secretStore(ctx)
    val db = AppModule.database(ctx, secrets)
    val keys = AppModule.keysDao(db)
    val chat = AppModule.chatDao(db)
    val signal = AppModule.signalDao(db)
    /** [interceptor], when given, sits on the signed-in client, as a slow network would. */
    val api = AppModule.api(secrets).let { api ->
        interceptor?.let { MinetixApi(server.url, OkHttpClient(), api.authed.newBuilder().addInterceptor(it).build()) } ?: api
    }
    val prefs = AppModule.prefs(ctx)
    val attachments = AppModule.attachments(ctx, api, chat)
    val messenger = AppModule.messenger(api, AppModule.signalStore(signal, chat, scope), signal, chat, secrets, scope, attachments, prefs)
    val connection = AppModule.chatConnection(api, secrets, messenger, scope)
    val push = AppModule.pushRegistrar(ctx, api, secrets, scope)
    val notifier = AppModule.notifier(ctx, messenger, chat, scope)
    val sessions = AppModule.sessionManager(
        secrets, api, keys, signal, chat, connection, push, AppModule.contacts(ctx, api, secrets), attachments, prefs,
    )
    val registration = AppModule.registration(api, AppModule.keyFactory(), keys, sessions)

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
        fun other(server: StandInServer, name: String, interceptor: Interceptor? = null): TestDevice {
            val app = ApplicationProvider.getApplicationContext<Context>()
            return TestDevice(server, Install(app, File(app.cacheDir, name)), interceptor)
        }

        /**
         * Runs the main looper (view models) until [done] or about 30 s. Rounds are counted: this
         * package is instrumented, so the clock here is Robolectric's paused one.
         */
        fun until(done: () -> Boolean) {
            var rounds = 0
            while (!done()) {
                check(++rounds < 3_000) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
