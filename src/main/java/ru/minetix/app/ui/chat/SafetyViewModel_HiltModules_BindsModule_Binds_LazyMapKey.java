/*
 * Holds SafetyViewModel's qualified class name as the string form of its lazy key.
 */
package ru.minetix.app.ui.chat;

public final class SafetyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minetix.app.ui.chat.SafetyViewModel";

  static SafetyViewModel keepFieldType;
}
