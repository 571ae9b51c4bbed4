/*
 * Builds a RegistrationViewModel on every get call, taking the Registration from the stored
 * provider at that moment rather than when the factory is made; create and newInstance let callers
 * make the factory or the view model directly.
 */
package ru.minetix.app.ui.registration;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.data.Registration;

public final class RegistrationViewModel_Factory implements Factory<RegistrationViewModel> {
  private final Provider<Registration> regProvider;

  public RegistrationViewModel_Factory(Provider<Registration> regProvider) {
    this.regProvider = regProvider;
  }

  @Override
  public RegistrationViewModel get() {
    return newInstance(regProvider.get());
  }

  public static RegistrationViewModel_Factory create(Provider<Registration> regProvider) {
    return new RegistrationViewModel_Factory(regProvider);
  }

  public static RegistrationViewModel newInstance(Registration reg) {
    return new RegistrationViewModel(reg);
  }
}
