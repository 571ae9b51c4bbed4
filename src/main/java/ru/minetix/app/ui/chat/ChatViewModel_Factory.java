/*
 * Creates ChatViewModel instances by resolving eleven dependencies, from the SavedStateHandle through
 * to the app CoroutineScope, and passing them to the ChatViewModel constructor. Unlike the AppModule
 * factories, newInstance calls the constructor directly and checks neither the arguments nor the
 * result for null. Every get() call constructs a fresh ChatViewModel, because new runs each time
 * and nothing is stored.
 */
package ru.minetix.app.ui.chat;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;
import kotlinx.coroutines.CoroutineScope;

import ru.minetix.app.calls.CallManager;
import ru.minetix.app.chat.Messenger;
import ru.minetix.app.db.ChatDao;
import ru.minetix.app.media.Attachments;
import ru.minetix.app.media.VoicePlayer;
import ru.minetix.app.media.VoiceRecorder;
import ru.minetix.app.net.MinetixApi;
import ru.minetix.app.push.Notifier;
import ru.minetix.app.secure.SecretStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  // Supplies the SavedStateHandle for each new view model. It is resolved together with the other
  // ten, inside get().
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<ChatDao> chatProvider;

  private final Provider<Messenger> messengerProvider;

  private final Provider<SecretStore> secretsProvider;

  private final Provider<Notifier> notifierProvider;

  private final Provider<Attachments> attachmentsProvider;

  private final Provider<VoicePlayer> playerProvider;

  private final Provider<VoiceRecorder> recorderProvider;

  private final Provider<CallManager> callsProvider;

  private final Provider<MinetixApi> apiProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public ChatViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<ChatDao> chatProvider, Provider<Messenger> messengerProvider,
      Provider<SecretStore> secretsProvider, Provider<Notifier> notifierProvider,
      Provider<Attachments> attachmentsProvider, Provider<VoicePlayer> playerProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<CallManager> callsProvider,
      Provider<MinetixApi> apiProvider, Provider<CoroutineScope> scopeProvider) {
    this.savedProvider = savedProvider;
    this.chatProvider = chatProvider;
    this.messengerProvider = messengerProvider;
    this.secretsProvider = secretsProvider;
    this.notifierProvider = notifierProvider;
    this.attachmentsProvider = attachmentsProvider;
    this.playerProvider = playerProvider;
    this.recorderProvider = recorderProvider;
    this.callsProvider = callsProvider;
    this.apiProvider = apiProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ChatViewModel get() {
    // Arguments are evaluated left to right, so the providers are asked in declaration order. An
    // exception from one stops the rest and no view model is created.
    return newInstance(savedProvider.get(), chatProvider.get(), messengerProvider.get(), secretsProvider.get(), notifierProvider.get(), attachmentsProvider.get(), playerProvider.get(), recorderProvider.get(), callsProvider.get(), apiProvider.get(), scopeProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedProvider,
      Provider<ChatDao> chatProvider, Provider<Messenger> messengerProvider,
      Provider<SecretStore> secretsProvider, Provider<Notifier> notifierProvider,
      Provider<Attachments> attachmentsProvider, Provider<VoicePlayer> playerProvider,
      Provider<VoiceRecorder> recorderProvider, Provider<CallManager> callsProvider,
      Provider<MinetixApi> apiProvider, Provider<CoroutineScope> scopeProvider) {
    // Forwards all eleven providers unchanged, and none is checked or resolved until get() is called.
    return new ChatViewModel_Factory(savedProvider, chatProvider, messengerProvider, secretsProvider, notifierProvider, attachmentsProvider, playerProvider, recorderProvider, callsProvider, apiProvider, scopeProvider);
  }

  // The eleven parameters map one to one, in order, onto the ChatViewModel constructor. Changing that
  // constructor's parameters requires changing this list and the provider fields to match.
  public static ChatViewModel newInstance(SavedStateHandle saved, ChatDao chat, Messenger messenger,
      SecretStore secrets, Notifier notifier, Attachments attachments, VoicePlayer player,
      VoiceRecorder recorder, CallManager calls, MinetixApi api, CoroutineScope scope) {
    return new ChatViewModel(saved, chat, messenger, secrets, notifier, attachments, player, recorder, calls, api, scope);
  }
}
