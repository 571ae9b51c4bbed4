/*
 * Holds the same qualified class name for the Boolean map entry from KeyModule.provide.
 */
package ru.minetix.app.ui.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.minetix.app.ui.chat.ChatViewModel";

  static ChatViewModel keepFieldType;
}
