/*
 * Creates a new SafetyViewModel on every get() by resolving the SavedStateHandle and Messenger
 * providers, in that order. Both values go straight to the constructor through newInstance, with
 * no null check on either.
 */
package ru.minetix.app.ui.chat;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import ru.minetix.app.chat.Messenger;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SafetyViewModel_Factory implements Factory<SafetyViewModel> {
  private final Provider<SavedStateHandle> savedProvider;

  private final Provider<Messenger> messengerProvider;

  public SafetyViewModel_Factory(Provider<SavedStateHandle> savedProvider,
      Provider<Messenger> messengerProvider) {
    this.savedProvider = savedProvider;
    this.messengerProvider = messengerProvider;
  }

  @Override
  public SafetyViewModel get() {
    return newInstance(savedProvider.get(), messengerProvider.get());
  }

  public static SafetyViewModel_Factory create(Provider<SavedStateHandle> savedProvider,
      Provider<Messenger> messengerProvider) {
    return new SafetyViewModel_Factory(savedProvider, messengerProvider);
  }

  // Static path for callers that already hold both values. Its parameter order must follow the
  // SafetyViewModel constructor.
  public static SafetyViewModel newInstance(SavedStateHandle saved, Messenger messenger) {
    return new SafetyViewModel(saved, messenger);
  }
}
