/*
 * Pairs two Dagger modules that both use SettingsViewModel's class as the map key: BindsModule
 * puts the view model into a map of ViewModel values, and KeyModule adds a boolean to a separate
 * map, so the same class key appears in both maps.
 */
package ru.minetix.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules registering {@link SettingsViewModel} in the view model multibinding maps.
 */
public final class SettingsViewModel_HiltModules {

  private SettingsViewModel_HiltModules () {
  }

  /**
   * Binds {@link SettingsViewModel} into the map of view models.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SettingsViewModel.class)
    public abstract ViewModel binds(SettingsViewModel vm);
  }

  /**
   * Contributes the key entry for {@link SettingsViewModel}.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SettingsViewModel.class)
    public static boolean provide() {
      // Always true; the entry carries no information beyond its key.
      return true;
    }
  }
}
