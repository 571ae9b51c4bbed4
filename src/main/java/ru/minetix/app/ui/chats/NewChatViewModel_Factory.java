/*
 * Dagger factory for NewChatViewModel that keeps providers for the API client, messenger, secret
 * store and contacts repository, and resolves all four on every get. get passes the resolved
 * values to newInstance, which calls the constructor, and create is the static entry point that
 * wraps the providers in a new factory. Apart from the providers it keeps no state.
 */
package ru.minetix.app.ui.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.chat.Messenger;
import ru.minetix.app.contacts.ContactsRepository;
import ru.minetix.app.net.MinetixApi;
import ru.minetix.app.secure.SecretStore;

public final class NewChatViewModel_Factory implements Factory<NewChatViewModel> {
  private final Provider<MinetixApi> apiProvider;

  private final Provider<Messenger> messengerProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<ContactsRepository> contactsProvider;

  public NewChatViewModel_Factory(Provider<MinetixApi> apiProvider,
      Provider<Messenger> messengerProvider, Provider<SecretStore> secretsProvider,
      Provider<ContactsRepository> contactsProvider) {
    this.apiProvider = apiProvider;
    this.messengerProvider = messengerProvider;
    this.secretsProvider = secretsProvider;
    this.contactsProvider = contactsProvider;
  }

  @Override
  public NewChatViewModel get() {
    // Each call resolves every provider again, in constructor order, and builds a separate view
    // model; whether these dependencies are shared depends only on their own bindings.
    return newInstance(apiProvider.get(), messengerProvider.get(), secretsProvider.get(), contactsProvider.get());
  }

  public static NewChatViewModel_Factory create(Provider<MinetixApi> apiProvider,
      Provider<Messenger> messengerProvider, Provider<SecretStore> secretsProvider,
      Provider<ContactsRepository> contactsProvider) {
    return new NewChatViewModel_Factory(apiProvider, messengerProvider, secretsProvider, contactsProvider);
  }

  /**
   * The parameter order must match the NewChatViewModel constructor, so changing either one also
   * means updating this call and the provider order in get.
   */
  public static NewChatViewModel newInstance(MinetixApi api, Messenger messenger,
      SecretStore secrets, ContactsRepository contacts) {
    return new NewChatViewModel(api, messenger, secrets, contacts);
  }
}
