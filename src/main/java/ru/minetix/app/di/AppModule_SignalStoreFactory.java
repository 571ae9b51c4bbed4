/*
 * Builds a SignalStore from a SignalDao, a ChatDao and a CoroutineScope, each drawn from its
 * provider when get() runs, by passing them to AppModule.INSTANCE.signalStore. If the module
 * returns null, checkNotNullFromProvides throws a NullPointerException instead of returning it.
 */
package ru.minetix.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.minetix.app.crypto.SignalStore;
import ru.minetix.app.db.ChatDao;
import ru.minetix.app.db.SignalDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_SignalStoreFactory implements Factory<SignalStore> {
  private final Provider<SignalDao> daoProvider;

  private final Provider<ChatDao> chatProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public AppModule_SignalStoreFactory(Provider<SignalDao> daoProvider, Provider<ChatDao> chatProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.daoProvider = daoProvider;
    this.chatProvider = chatProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SignalStore get() {
    // Providers are queried in argument order: dao, then chat, then scope. A failure in an earlier
    // one stops the later lookups and no store is built.
    return signalStore(daoProvider.get(), chatProvider.get(), scopeProvider.get());
  }

  public static AppModule_SignalStoreFactory create(Provider<SignalDao> daoProvider,
      Provider<ChatDao> chatProvider, Provider<CoroutineScope> scopeProvider) {
    return new AppModule_SignalStoreFactory(daoProvider, chatProvider, scopeProvider);
  }

  public static SignalStore signalStore(SignalDao dao, ChatDao chat, CoroutineScope appScope) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.signalStore(dao, chat, appScope));
  }
}
