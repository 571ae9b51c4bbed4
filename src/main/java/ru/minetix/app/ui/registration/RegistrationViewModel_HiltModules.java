/*
 * Pairs two Dagger modules that both use RegistrationViewModel's class as the map key: BindsModule
 * puts the view model itself into a map of ViewModel values, and KeyModule puts a boolean into a
 * separate map, so the same class key appears in both maps.
 */
package ru.minetix.app.ui.registration;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules registering {@link RegistrationViewModel} in the view model multibinding maps.
 */
public final class RegistrationViewModel_HiltModules {

  private RegistrationViewModel_HiltModules () {
  }

  /**
   * Binds {@link RegistrationViewModel} into the map of view models.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RegistrationViewModel.class)
    public abstract ViewModel binds(RegistrationViewModel vm);
  }

  /**
   * Contributes the key entry for {@link RegistrationViewModel}.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RegistrationViewModel.class)
    public static boolean provide() {
      // The value is always true, so the entry carries no information beyond its key.
      return true;
    }
  }
}
