/*
 * Builds CallsViewModel instances for Dagger: get reads a ChatDao from the stored provider on
 * every call and passes it to newInstance, which calls the constructor.
 */
package ru.minetix.app.ui.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.db.ChatDao;

public final class CallsViewModel_Factory implements Factory<CallsViewModel> {
  private final Provider<ChatDao> chatProvider;

  public CallsViewModel_Factory(Provider<ChatDao> chatProvider) {
    this.chatProvider = chatProvider;
  }

  @Override
  public CallsViewModel get() {
    // The provider is resolved here and not when the factory is built, so each view model gets
    // whatever the ChatDao binding yields at that moment.
    return newInstance(chatProvider.get());
  }

  public static CallsViewModel_Factory create(Provider<ChatDao> chatProvider) {
    return new CallsViewModel_Factory(chatProvider);
  }

  public static CallsViewModel newInstance(ChatDao chat) {
    return new CallsViewModel(chat);
  }
}
