/*
 * Wires the app's object graph for Hilt at application scope. SecretStore is the root: it supplies
 * the passphrase for the SQLCipher-encrypted Room database and the credentials used by the
 * authenticated HTTP client, and the database yields the three DAOs that most services share. One
 * process-wide coroutine scope is passed to every service that runs background work, so that work
 * is not tied to any screen. Nearly every provider is @Singleton, so Messenger, ChatConnection,
 * CallManager and the rest exist once and share the same database, API and scope. Dagger orders
 * construction by parameter dependencies, not by the order of functions in this file.
 */
package ru.minetix.app.di

import android.content.Context

import androidx.room.Room

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

import okhttp3.OkHttpClient

import ru.minetix.app.calls.CallManager
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.Messenger
import ru.minetix.app.contacts.ContactsRepository
import ru.minetix.app.crypto.KeyFactory
import ru.minetix.app.crypto.LibsignalKeyFactory
import ru.minetix.app.crypto.SignalStore
import ru.minetix.app.data.Prefs
import ru.minetix.app.data.Registration
import ru.minetix.app.data.RegistrationRepository
import ru.minetix.app.data.SessionManager
import ru.minetix.app.data.Themes
import ru.minetix.app.db.AppDatabase
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.KeysDao
import ru.minetix.app.db.SignalDao
import ru.minetix.app.media.Attachments
import ru.minetix.app.media.VoicePlayer
import ru.minetix.app.media.VoiceRecorder
import ru.minetix.app.net.AuthInterceptor
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.TokenAuthenticator
import ru.minetix.app.push.Notifier
import ru.minetix.app.push.PushRegistrar
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * KeystoreCrypto is created inline here, so it is never injected separately; everything that
     * needs secrets goes through this SecretStore.
     */
    @Provides @Singleton
    fun secretStore(@ApplicationContext ctx: Context): SecretStore =
        SecretStore(ctx, KeystoreCrypto())

    @Provides @Singleton
    fun database(
        @ApplicationContext ctx: Context,
        store: SecretStore,
    ): AppDatabase {
        // The SQLCipher native library has to be loaded before its open helper touches the
        // database file, and loading it here guarantees that, because every DAO is reached through
        // this provider.
        System.loadLibrary("sqlcipher")
        // The passphrase is read from SecretStore once, when the database is built, and the same
        // encrypted file is opened on every launch.
        return Room
            .databaseBuilder(ctx, AppDatabase::class.java, "minetix.db")
            .openHelperFactory(SupportOpenHelperFactory(store.databasePassphrase()))
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
            )
            .build()
    }

    /**
     * The DAO providers are unscoped: each injection calls the getter again on the single shared
     * database.
     */
    @Provides fun keysDao(db: AppDatabase): KeysDao = db.keys()
    @Provides fun signalDao(db: AppDatabase): SignalDao = db.signal()
    @Provides fun chatDao(db: AppDatabase): ChatDao = db.chat()

    /** Корутин-скоуп на всё время жизни процесса. */
    @Provides @Singleton
    fun appScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * SignalStore receives a callback for peers whose identity changed. The callback launches the
     * flag write on the app scope and returns immediately, so the store never waits on the chat
     * database.
     */
    @Provides @Singleton
    fun signalStore(dao: SignalDao, chat: ChatDao, scope: CoroutineScope): SignalStore =
        SignalStore(dao) { peer -> scope.launch { chat.setIdentityChanged(peer, 1) } }

    @Provides @Singleton
    fun callManager(
        @ApplicationContext ctx: Context,
        messenger: Messenger,
        api: MinetixApi,
        chat: ChatDao,
        connection: ChatConnection,
        scope: CoroutineScope,
    ): CallManager = CallManager(ctx, messenger, api, chat, connection, scope)

    @Provides @Singleton
    fun voicePlayer(@ApplicationContext ctx: Context): VoicePlayer = VoicePlayer(ctx)

    /**
     * Deliberately unscoped, so every injection site gets its own VoiceRecorder instead of sharing
     * one.
     */
    @Provides
    fun voiceRecorder(@ApplicationContext ctx: Context): VoiceRecorder = VoiceRecorder(ctx)

    @Provides @Singleton
    fun attachments(
        @ApplicationContext ctx: Context,
        api: MinetixApi,
        chat: ChatDao,
    ): Attachments = Attachments(ctx, api, chat)

    /**
     * Messenger is the hub: ChatConnection, CallManager and Notifier all receive this same
     * instance.
     */
    @Provides @Singleton
    fun messenger(
        api: MinetixApi,
        store: SignalStore,
        signal: SignalDao,
        chat: ChatDao,
        secrets: SecretStore,
        scope: CoroutineScope,
        attachments: Attachments,
        prefs: Prefs,
    ): Messenger = Messenger(api, store, signal, chat, secrets, scope, attachments, prefs)

    @Provides @Singleton
    fun themes(
        @ApplicationContext ctx: Context,
        api: MinetixApi,
        scope: CoroutineScope,
    ): Themes = Themes(ctx, api, scope)

    @Provides @Singleton
    fun prefs(@ApplicationContext ctx: Context): Prefs = Prefs(ctx)

    @Provides @Singleton
    fun contacts(
        @ApplicationContext ctx: Context,
        api: MinetixApi,
        secrets: SecretStore,
    ): ContactsRepository = ContactsRepository(ctx, api, secrets)

    @Provides @Singleton
    fun pushRegistrar(
        @ApplicationContext ctx: Context,
        api: MinetixApi,
        secrets: SecretStore,
        scope: CoroutineScope,
    ): PushRegistrar = PushRegistrar(ctx, api, secrets, scope)

    @Provides @Singleton
    fun notifier(
        @ApplicationContext ctx: Context,
        messenger: Messenger,
        chat: ChatDao,
        scope: CoroutineScope,
    ): Notifier = Notifier(ctx, messenger, chat, scope)

    @Provides @Singleton
    fun chatConnection(
        api: MinetixApi,
        secrets: SecretStore,
        messenger: Messenger,
        scope: CoroutineScope,
    ): ChatConnection = ChatConnection(api, secrets, messenger, scope)

    @Provides @Singleton
    fun api(store: SecretStore): MinetixApi {
        // The base client carries only timeouts and is also passed to MinetixApi unchanged, for
        // calls made without auth headers.
        val base = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        // api объявлен заранее, чтобы authenticator мог обновлять токен через него.
        lateinit var api: MinetixApi
        // newBuilder shares the base client's connection pool and dispatcher. On a 401 reply,
        // OkHttp asks the authenticator to refresh. The lambda reads the lateinit api only at that
        // moment, which is after it is assigned below, so the forward reference is never
        // dereferenced early.
        val authed = base.newBuilder()
            .addInterceptor(AuthInterceptor(store))
            .authenticator(TokenAuthenticator(store) { rt -> api.refreshBlocking(rt) })
            .build()
        // The instance gets both clients; which calls use which is decided inside MinetixApi.
        api = MinetixApi(System.getProperty("minetix.server", "https://api.messenger.example"), base, authed)
        return api
    }

    /**
     * SessionManager receives every store, DAO and network service so it can act on all of them
     * for a session.
     */
    @Provides @Singleton
    fun sessionManager(
        store: SecretStore,
        api: MinetixApi,
        keys: KeysDao,
        signal: SignalDao,
        chat: ChatDao,
        connection: ChatConnection,
        push: PushRegistrar,
        contacts: ContactsRepository,
        attachments: Attachments,
        prefs: Prefs,
    ): SessionManager = SessionManager(store, api, keys, signal, chat, connection, push, contacts, attachments, prefs)

    /**
     * Bound through the KeyFactory interface, so consumers such as the registration provider
     * depend only on that type.
     */
    @Provides @Singleton
    fun keyFactory(): KeyFactory = LibsignalKeyFactory()

    @Provides @Singleton
    fun registration(
        api: MinetixApi,
        keys: KeyFactory,
        dao: KeysDao,
        sessions: SessionManager,
    ): Registration = RegistrationRepository(api, keys, dao, sessions)
}
