/*
 * On dispose, stops the shared player only while it is still playing this preview's key, so other
 * playback is left alone.
 */
package ru.minetix.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import ru.minetix.app.media.VoicePlayer

/** Останавливаем плеер, только если его текущий ключ — ключ этого превью. */
internal class VoicePreviewDisposable(
    private val voicePlayer: VoicePlayer,
    private val key: String,
) : DisposableEffectResult {
    override fun dispose() {
        if (voicePlayer.state.value.key == key) voicePlayer.stop()
    }
}
