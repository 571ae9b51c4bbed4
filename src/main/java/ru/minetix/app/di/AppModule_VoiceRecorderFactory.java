/*
 * Supplies a VoiceRecorder built by AppModule.INSTANCE.voiceRecorder from the Context its single
 * provider returns, and rejects a null result with a NullPointerException.
 */
package ru.minetix.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import ru.minetix.app.media.VoiceRecorder;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AppModule_VoiceRecorderFactory implements Factory<VoiceRecorder> {
  private final Provider<Context> ctxProvider;

  public AppModule_VoiceRecorderFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public VoiceRecorder get() {
    return voiceRecorder(ctxProvider.get());
  }

  public static AppModule_VoiceRecorderFactory create(Provider<Context> ctxProvider) {
    return new AppModule_VoiceRecorderFactory(ctxProvider);
  }

  // Static entry point that skips the provider, so callers holding a Context get the same null
  // check without constructing a factory.
  public static VoiceRecorder voiceRecorder(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.voiceRecorder(ctx));
  }
}
