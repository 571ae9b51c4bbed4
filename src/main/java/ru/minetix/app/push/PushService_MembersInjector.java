/*
 * Fills four fields of an existing PushService (messenger, secrets, registrar and connection) with
 * values taken from its providers. injectMembers resolves each provider once per call and hands
 * the value to a static setter that writes the field directly, so those fields must stay visible
 * to this package. The static setters also let a caller assign a single field on its own, without
 * providers.
 */
package ru.minetix.app.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.minetix.app.chat.ChatConnection;
import ru.minetix.app.chat.Messenger;
import ru.minetix.app.secure.SecretStore;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class PushService_MembersInjector implements MembersInjector<PushService> {
  private final Provider<Messenger> messengerProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<PushRegistrar> registrarProvider;

  private final Provider<ChatConnection> connectionProvider;

  public PushService_MembersInjector(Provider<Messenger> messengerProvider,
      Provider<SecretStore> secretsProvider, Provider<PushRegistrar> registrarProvider,
      Provider<ChatConnection> connectionProvider) {
    this.messengerProvider = messengerProvider;
    this.secretsProvider = secretsProvider;
    this.registrarProvider = registrarProvider;
    this.connectionProvider = connectionProvider;
  }

  public static MembersInjector<PushService> create(Provider<Messenger> messengerProvider,
      Provider<SecretStore> secretsProvider, Provider<PushRegistrar> registrarProvider,
      Provider<ChatConnection> connectionProvider) {
    return new PushService_MembersInjector(messengerProvider, secretsProvider, registrarProvider, connectionProvider);
  }

  @Override
  public void injectMembers(PushService instance) {
    // Fields are set in this fixed order. If a provider throws partway, the fields before it are
    // already assigned and those after it keep their previous values.
    injectMessenger(instance, messengerProvider.get());
    injectSecrets(instance, secretsProvider.get());
    injectRegistrar(instance, registrarProvider.get());
    injectConnection(instance, connectionProvider.get());
  }

  public static void injectMessenger(PushService instance, Messenger messenger) {
    // Plain assignment with no null check, so calling it again overwrites the earlier value.
    instance.messenger = messenger;
  }

  public static void injectSecrets(PushService instance, SecretStore secrets) {
    instance.secrets = secrets;
  }

  public static void injectRegistrar(PushService instance, PushRegistrar registrar) {
    instance.registrar = registrar;
  }

  public static void injectConnection(PushService instance, ChatConnection connection) {
    instance.connection = connection;
  }
}
