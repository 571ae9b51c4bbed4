/*
 * Registers SafetyViewModel in two class-keyed maps: as a ViewModel value through BindsModule and
 * as the Boolean true through KeyModule.
 */
package ru.minetix.app.ui.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SafetyViewModel_HiltModules {
  private SafetyViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SafetyViewModel.class)
    public abstract ViewModel binds(SafetyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SafetyViewModel.class)
    public static boolean provide() {
      // Always returns true, so this entry carries no data beyond its SafetyViewModel key.
      return true;
    }
  }
}
