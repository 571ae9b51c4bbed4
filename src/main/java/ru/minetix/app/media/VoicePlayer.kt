/*
 * One ExoPlayer shared by every voice bubble and the recording preview. Each caller plays under
 * its own key (a message id, or "preview:" plus the file name); the state flow says which key is
 * loaded, whether it plays, where it is, how long it is and at what speed. The UI calls publish
 * every 100 ms while its key plays to refresh the position. At the end playback stops and returns
 * to the start, keeping the key. Use it from the main thread.
 */
package ru.minetix.app.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Проигрыватель голосовых: один на приложение, по ключу сообщения. */
class VoicePlayer(private val ctx: Context) {

    /** Что играет: ключ, идёт ли звук, позиция и длительность (мс), скорость. */
    data class State(
        val key: String? = null,
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val speed: Float = 1f,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private var exo: ExoPlayer? = null

    private fun player(): ExoPlayer = exo ?: ExoPlayer.Builder(ctx).build().also { p ->
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Дослушали: пауза и в начало, ключ остаётся.
                if (playbackState == Player.STATE_ENDED) {
                    p.pause()
                    p.seekTo(0)
                }
                publish()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = publish()
        })
        exo = p
    }

    /** Пауза/продолжение того же ключа; другой ключ — остановить текущее и играть [file]. */
    fun toggle(key: String, file: File) {
        val p = player()
        if (_state.value.key == key && p.mediaItemCount > 0) {
            if (p.playWhenReady) p.pause() else p.play()
        } else {
            p.stop()
            p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            p.setPlaybackSpeed(_state.value.speed)
            p.prepare()
            _state.value = State(key = key, speed = _state.value.speed)
            p.play()
        }
        publish()
    }

    /** Перемотка на долю [fraction] длительности, если играет [key]. */
    fun seek(key: String, fraction: Float) {
        val p = exo ?: return
        if (_state.value.key != key || p.duration <= 0) return
        p.seekTo((p.duration * fraction.coerceIn(0f, 1f)).toLong())
        publish()
    }

    /** Снять текущую позицию в [state]. */
    fun publish() {
        val p = exo ?: return
        _state.value = _state.value.copy(
            playing = p.playWhenReady && p.playbackState != Player.STATE_ENDED && p.mediaItemCount > 0,
            positionMs = p.currentPosition,
            durationMs = p.duration.coerceAtLeast(0),
        )
    }

    /** Скорость по кругу: 1 → 1,5 → 2 → 1. */
    fun cycleSpeed() {
        val next = when (_state.value.speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        exo?.setPlaybackSpeed(next)
        _state.value = _state.value.copy(speed = next)
    }

    /** Остановить и забыть ключ. */
    fun stop() {
        exo?.run {
            stop()
            clearMediaItems()
        }
        _state.value = State(speed = _state.value.speed)
    }

    /** Останавливаем плеер, только если его текущий ключ — ключ этого превью. */
    fun disposePreview(key: String) {
        if (state.value.key == key) stop()
    }
}
