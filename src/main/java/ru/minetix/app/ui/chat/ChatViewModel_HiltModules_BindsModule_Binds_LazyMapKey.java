/*
 * Holds ChatViewModel's qualified class name, the string form of this lazy map key.
 */
package ru.minetix.app.ui.chat;

public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.minetix.app.ui.chat.ChatViewModel";

  static ChatViewModel keepFieldType;
}
