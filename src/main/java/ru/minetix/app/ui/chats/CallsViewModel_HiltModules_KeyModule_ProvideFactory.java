/*
 * Supplies the KeyModule map value as a Dagger factory: create always returns one shared instance,
 * and get and provide both forward to KeyModule.provide, which returns true.
 */
package ru.minetix.app.ui.chats;

import dagger.internal.Factory;

public final class CallsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class postpones building the shared instance until create first runs, and class
   * initialization makes that step thread safe.
   */
  private static final class InstanceHolder {
    static final CallsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
