/*
 * Supplies the Boolean from KeyModule.provide, which is always true. create returns one shared
 * instance from InstanceHolder, which the JVM initializes only on first use.
 */
package ru.minetix.app.ui.chat;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SafetyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive true into the Boolean that the Factory interface returns.
    return provide();
  }

  public static SafetyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SafetyViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final SafetyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SafetyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
