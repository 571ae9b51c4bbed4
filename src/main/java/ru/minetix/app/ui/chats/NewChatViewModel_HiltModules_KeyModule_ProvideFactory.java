/*
 * Supplies the KeyModule map value as a Dagger factory: create always returns one shared instance,
 * while get and provide forward to KeyModule.provide, which returns true.
 */
package ru.minetix.app.ui.chats;

import dagger.internal.Factory;

public final class NewChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NewChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NewChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class postpones building the shared instance until create first runs, and class
   * initialization makes that step thread safe.
   */
  private static final class InstanceHolder {
    static final NewChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NewChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
