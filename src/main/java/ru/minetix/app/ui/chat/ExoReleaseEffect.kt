/*
 * Ties an ExoPlayer's lifetime to a Compose effect, releasing the player when the effect is
 * disposed.
 */
package ru.minetix.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Освобождает ExoPlayer при уходе эффекта из композиции. */
internal class ExoReleaseEffect(private val exo: ExoPlayer) : DisposableEffectResult {
    override fun dispose() = exo.release()
}
