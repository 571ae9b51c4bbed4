/*
 * Names ChatsViewModel as a string, the lazy class key used by the BindsModule map entry.
 */
package ru.minetix.app.ui.chats;

public final class ChatsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatsViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minetix.app.ui.chats.ChatsViewModel";
}
