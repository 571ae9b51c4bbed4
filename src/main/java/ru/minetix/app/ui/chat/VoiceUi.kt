/*
 * Three panel states: idle, recording with elapsed time and level, or a recorded file ready for
 * preview.
 */
package ru.minetix.app.ui.chat

import java.io.File

/** Состояние панели записи голосового. */
sealed interface VoiceUi {
    data object Idle : VoiceUi
    data class Recording(val elapsedMs: Long, val level: Float) : VoiceUi
    data class Preview(val file: File, val durationMs: Int, val wave: ByteArray) : VoiceUi
}
