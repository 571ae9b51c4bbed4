/*
 * Names NewChatViewModel as a string, the lazy class key used by the KeyModule map entry.
 */
package ru.minetix.app.ui.chats;

public final class NewChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NewChatViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minetix.app.ui.chats.NewChatViewModel";
}
