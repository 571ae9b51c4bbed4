/*
 * Produces a Themes object from an Android Context, the MinetixApi and a CoroutineScope by
 * resolving the three providers and forwarding the values to AppModule.INSTANCE.themes.
 */
package ru.minetix.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineScope;

import ru.minetix.app.data.Themes;
import ru.minetix.app.net.MinetixApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_ThemesFactory implements Factory<Themes> {
  private final Provider<Context> ctxProvider;

  private final Provider<MinetixApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public AppModule_ThemesFactory(Provider<Context> ctxProvider, Provider<MinetixApi> apiProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.ctxProvider = ctxProvider;
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public Themes get() {
    // Each call resolves all three providers afresh and calls the module method again, since the
    // factory holds no Themes of its own.
    return themes(ctxProvider.get(), apiProvider.get(), scopeProvider.get());
  }

  public static AppModule_ThemesFactory create(Provider<Context> ctxProvider,
      Provider<MinetixApi> apiProvider, Provider<CoroutineScope> scopeProvider) {
    return new AppModule_ThemesFactory(ctxProvider, apiProvider, scopeProvider);
  }

  public static Themes themes(Context ctx, MinetixApi api, CoroutineScope appScope) {
    // A null from the module method becomes a NullPointerException here rather than being handed
    // to the caller.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.themes(ctx, api, appScope));
  }
}
