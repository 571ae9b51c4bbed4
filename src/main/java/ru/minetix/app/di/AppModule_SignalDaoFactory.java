/*
 * Obtains a SignalDao from the AppDatabase its provider supplies by delegating to
 * AppModule.INSTANCE.signalDao, and fails with a NullPointerException if that returns null.
 */
package ru.minetix.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.minetix.app.db.AppDatabase;
import ru.minetix.app.db.SignalDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_SignalDaoFactory implements Factory<SignalDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_SignalDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SignalDao get() {
    // The database is fetched from its provider on every call and the class keeps no DAO, so each
    // call goes through the module method again.
    return signalDao(dbProvider.get());
  }

  public static AppModule_SignalDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_SignalDaoFactory(dbProvider);
  }

  public static SignalDao signalDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.signalDao(db));
  }
}
