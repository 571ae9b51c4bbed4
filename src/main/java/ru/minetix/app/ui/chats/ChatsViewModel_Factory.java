/*
 * Dagger factory for ChatsViewModel that keeps providers for the session manager, chat DAO, chat
 * connection and messenger, and resolves all four on every get. get hands the resolved values to
 * newInstance, which calls the constructor directly, and create is the static entry point that
 * wraps the providers in a new factory. The factory holds no other state.
 */
package ru.minetix.app.ui.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.chat.ChatConnection;
import ru.minetix.app.chat.Messenger;
import ru.minetix.app.data.SessionManager;
import ru.minetix.app.db.ChatDao;

public final class ChatsViewModel_Factory implements Factory<ChatsViewModel> {
  private final Provider<SessionManager> sessionsProvider;

  private final Provider<ChatDao> chatProvider;

  private final Provider<ChatConnection> connectionProvider;

  private final Provider<Messenger> messengerProvider;

  public ChatsViewModel_Factory(Provider<SessionManager> sessionsProvider,
      Provider<ChatDao> chatProvider, Provider<ChatConnection> connectionProvider,
      Provider<Messenger> messengerProvider) {
    this.sessionsProvider = sessionsProvider;
    this.chatProvider = chatProvider;
    this.connectionProvider = connectionProvider;
    this.messengerProvider = messengerProvider;
  }

  @Override
  public ChatsViewModel get() {
    // Providers are resolved left to right in constructor order, and every call yields a new view
    // model; whether the four dependencies are shared between view models depends only on their
    // own bindings.
    return newInstance(sessionsProvider.get(), chatProvider.get(), connectionProvider.get(), messengerProvider.get());
  }

  public static ChatsViewModel_Factory create(Provider<SessionManager> sessionsProvider,
      Provider<ChatDao> chatProvider, Provider<ChatConnection> connectionProvider,
      Provider<Messenger> messengerProvider) {
    return new ChatsViewModel_Factory(sessionsProvider, chatProvider, connectionProvider, messengerProvider);
  }

  /**
   * The parameter order must match the ChatsViewModel constructor, so changing either one also
   * means updating this call and the provider order in get.
   */
  public static ChatsViewModel newInstance(SessionManager sessions, ChatDao chat,
      ChatConnection connection, Messenger messenger) {
    return new ChatsViewModel(sessions, chat, connection, messenger);
  }
}
