/*
 * Supplies a SessionManager by pulling one instance from each of ten providers and passing them to
 * AppModule.INSTANCE.sessionManager, then rejecting a null result. Callers get the factory through
 * create or the constructor. Every get() call repeats the whole lookup, because the class stores
 * providers but never a built SessionManager. The static sessionManager method lets code that
 * already holds the ten dependencies build the object without any providers.
 */
package ru.minetix.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.minetix.app.chat.ChatConnection;
import ru.minetix.app.contacts.ContactsRepository;
import ru.minetix.app.data.Prefs;
import ru.minetix.app.data.SessionManager;
import ru.minetix.app.db.ChatDao;
import ru.minetix.app.db.KeysDao;
import ru.minetix.app.db.SignalDao;
import ru.minetix.app.media.Attachments;
import ru.minetix.app.net.MinetixApi;
import ru.minetix.app.push.PushRegistrar;
import ru.minetix.app.secure.SecretStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_SessionManagerFactory implements Factory<SessionManager> {
  // Providers are stored unresolved and none is asked for a value until get() runs, so
  // constructing this factory creates no dependencies.
  private final Provider<SecretStore> storeProvider;

  private final Provider<MinetixApi> apiProvider;

  private final Provider<KeysDao> keysProvider;

  private final Provider<SignalDao> signalProvider;

  private final Provider<ChatDao> chatProvider;

  private final Provider<ChatConnection> connectionProvider;

  private final Provider<PushRegistrar> pushProvider;

  private final Provider<ContactsRepository> contactsProvider;

  private final Provider<Attachments> attachmentsProvider;

  private final Provider<Prefs> prefsProvider;

  public AppModule_SessionManagerFactory(Provider<SecretStore> storeProvider,
      Provider<MinetixApi> apiProvider, Provider<KeysDao> keysProvider,
      Provider<SignalDao> signalProvider, Provider<ChatDao> chatProvider,
      Provider<ChatConnection> connectionProvider, Provider<PushRegistrar> pushProvider,
      Provider<ContactsRepository> contactsProvider, Provider<Attachments> attachmentsProvider,
      Provider<Prefs> prefsProvider) {
    this.storeProvider = storeProvider;
    this.apiProvider = apiProvider;
    this.keysProvider = keysProvider;
    this.signalProvider = signalProvider;
    this.chatProvider = chatProvider;
    this.connectionProvider = connectionProvider;
    this.pushProvider = pushProvider;
    this.contactsProvider = contactsProvider;
    this.attachmentsProvider = attachmentsProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SessionManager get() {
    // Java evaluates these arguments left to right, so the providers are queried in parameter
    // order, store first and prefs last. If one throws, the later ones are never asked and no
    // SessionManager is built.
    return sessionManager(storeProvider.get(), apiProvider.get(), keysProvider.get(), signalProvider.get(), chatProvider.get(), connectionProvider.get(), pushProvider.get(), contactsProvider.get(), attachmentsProvider.get(), prefsProvider.get());
  }

  // Passes the ten providers straight to the constructor in the same order. Nothing is validated
  // here, so a null provider fails only later, when get() dereferences it.
  public static AppModule_SessionManagerFactory create(Provider<SecretStore> storeProvider,
      Provider<MinetixApi> apiProvider, Provider<KeysDao> keysProvider,
      Provider<SignalDao> signalProvider, Provider<ChatDao> chatProvider,
      Provider<ChatConnection> connectionProvider, Provider<PushRegistrar> pushProvider,
      Provider<ContactsRepository> contactsProvider, Provider<Attachments> attachmentsProvider,
      Provider<Prefs> prefsProvider) {
    return new AppModule_SessionManagerFactory(storeProvider, apiProvider, keysProvider, signalProvider, chatProvider, connectionProvider, pushProvider, contactsProvider, attachmentsProvider, prefsProvider);
  }

  public static SessionManager sessionManager(SecretStore store, MinetixApi api, KeysDao keys,
      SignalDao signal, ChatDao chat, ChatConnection connection, PushRegistrar push,
      ContactsRepository contacts, Attachments attachments, Prefs prefs) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a SessionManager returned from here is never null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.sessionManager(store, api, keys, signal, chat, connection, push, contacts, attachments, prefs));
  }
}
