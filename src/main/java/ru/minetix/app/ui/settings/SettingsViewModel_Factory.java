/*
 * Builds a SettingsViewModel on every get call from three dependencies, each taken from its
 * provider at that moment and not when the factory is made. The static create and newInstance
 * methods let callers make the factory, or make the view model from values they already hold,
 * without going through providers.
 */
package ru.minetix.app.ui.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.chat.Messenger;
import ru.minetix.app.data.Prefs;
import ru.minetix.app.net.MinetixApi;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<MinetixApi> apiProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<Messenger> messengerProvider;

  public SettingsViewModel_Factory(Provider<MinetixApi> apiProvider,
      Provider<Prefs> prefsProvider, Provider<Messenger> messengerProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.messengerProvider = messengerProvider;
  }

  @Override
  public SettingsViewModel get() {
    // The values are passed by position as api, prefs, messenger, so this order must match
    // newInstance's parameters and the SettingsViewModel constructor.
    return newInstance(apiProvider.get(), prefsProvider.get(), messengerProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<MinetixApi> apiProvider,
      Provider<Prefs> prefsProvider, Provider<Messenger> messengerProvider) {
    return new SettingsViewModel_Factory(apiProvider, prefsProvider, messengerProvider);
  }

  public static SettingsViewModel newInstance(MinetixApi api, Prefs prefs, Messenger messenger) {
    return new SettingsViewModel(api, prefs, messenger);
  }
}
