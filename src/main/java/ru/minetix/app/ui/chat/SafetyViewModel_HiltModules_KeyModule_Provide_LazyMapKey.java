/*
 * Names SafetyViewModel for the Boolean map entry contributed by KeyModule.provide.
 */
package ru.minetix.app.ui.chat;

public final class SafetyViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minetix.app.ui.chat.SafetyViewModel";

  static SafetyViewModel keepFieldType;
}
