/*
 * Dagger factory for ProfileViewModel that keeps providers for the API client, secret store,
 * SignalDao and an Android Context, and resolves all four whenever get is called. get hands the
 * resolved values to newInstance, which calls the constructor, and create wraps the providers in a
 * new factory. No state besides the providers is kept.
 */
package ru.minetix.app.ui.profile;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.db.SignalDao;
import ru.minetix.app.net.MinetixApi;
import ru.minetix.app.secure.SecretStore;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<MinetixApi> apiProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<SignalDao> signalProvider;

  private final Provider<Context> contextProvider;

  public ProfileViewModel_Factory(Provider<MinetixApi> apiProvider,
      Provider<SecretStore> secretsProvider, Provider<SignalDao> signalProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.secretsProvider = secretsProvider;
    this.signalProvider = signalProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Each call resolves all four providers again, in constructor order, and yields a new view
    // model; which Context is supplied depends on how that binding is qualified.
    return newInstance(apiProvider.get(), secretsProvider.get(), signalProvider.get(), contextProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<MinetixApi> apiProvider,
      Provider<SecretStore> secretsProvider, Provider<SignalDao> signalProvider,
      Provider<Context> contextProvider) {
    return new ProfileViewModel_Factory(apiProvider, secretsProvider, signalProvider, contextProvider);
  }

  /**
   * The parameter order must match the ProfileViewModel constructor, so changing either one also
   * means updating this call and get.
   */
  public static ProfileViewModel newInstance(MinetixApi api, SecretStore secrets, SignalDao signal,
      Context context) {
    return new ProfileViewModel(api, secrets, signal, context);
  }
}
