/*
 * Supplies a VoicePlayer built by AppModule.INSTANCE.voicePlayer from the Context its single
 * provider returns, and rejects a null result with a NullPointerException.
 */
package ru.minetix.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.minetix.app.media.VoicePlayer;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_VoicePlayerFactory implements Factory<VoicePlayer> {
  private final Provider<Context> ctxProvider;

  public AppModule_VoicePlayerFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public VoicePlayer get() {
    // The Context is looked up on every call and nothing is kept, so each call reaches the module
    // method again.
    return voicePlayer(ctxProvider.get());
  }

  public static AppModule_VoicePlayerFactory create(Provider<Context> ctxProvider) {
    return new AppModule_VoicePlayerFactory(ctxProvider);
  }

  public static VoicePlayer voicePlayer(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.voicePlayer(ctx));
  }
}
