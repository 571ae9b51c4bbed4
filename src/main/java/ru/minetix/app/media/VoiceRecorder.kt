/*
 * Records a voice note from the microphone with MediaRecorder: AAC in an MPEG-4 file under the
 * app's cache. The chat screen polls amplitude and elapsedMs while recording, then stop hands back
 * the file and its duration (null for a press too short to be a message, and the file is removed),
 * or cancel throws the recording away. waveform folds the polled levels into the byte bars that
 * travel with the note.
 */
package ru.minetix.app.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File

/** Запись голосового с микрофона. Один экземпляр — одна запись за раз. */
class VoiceRecorder(private val ctx: Context) {

    /** Готовая запись: файл и длительность. */
    class Recording(val file: File, val durationMs: Int)

    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Идёт ли запись. */
    val recording: Boolean get() = recorder != null

    /** Начать запись; false — микрофон недоступен. */
    fun start(): Boolean {
        if (recorder != null) return false
        val out = File(File(ctx.cacheDir, "voice").apply { mkdirs() }, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            recorder = r
            file = out
            startedAt = SystemClock.elapsedRealtime()
            true
        } catch (e: Exception) {
            Log.w("VoiceRecorder", "микрофон: ${e.message}")
            r.release()
            out.delete()
            false
        }
    }

    /** Пиковый уровень с прошлого вызова, 0..32767. */
    fun amplitude(): Int = try {
        recorder?.maxAmplitude ?: 0
    } catch (e: IllegalStateException) {
        0
    }

    /** Сколько длится текущая запись, мс. */
    fun elapsedMs(): Long = if (recorder != null) SystemClock.elapsedRealtime() - startedAt else 0L

    /** Закончить запись. null — слишком коротко (или запись не удалась); файл тогда удалён. */
    fun stop(): Recording? {
        val r = recorder ?: return null
        val out = file ?: return null
        val ms = elapsedMs()
        // MediaRecorder.stop бросает, если данных так и не пришло.
        val ok = runCatching { r.stop() }.isSuccess
        r.release()
        recorder = null
        file = null
        if (!ok || ms < MIN_MS || out.length() == 0L) {
            out.delete()
            return null
        }
        return Recording(out, ms.toInt())
    }

    /** Отменить запись и удалить файл. */
    fun cancel() {
        val r = recorder ?: return
        runCatching { r.stop() }
        r.release()
        recorder = null
        file?.delete()
        file = null
    }

    companion object {
        /** MIME-тип записи (AAC в MPEG-4). */
        const val MIME = "audio/mp4"

        /** Короче — не сообщение, а случайное касание. */
        private const val MIN_MS = 1000L

        /** Столбцов в волне. */
        private const val BARS = 64

        /**
         * Волна из уровней записи: не больше [BARS] столбцов (максимум по своему отрезку),
         * каждый 0..255 относительно самого громкого места.
         */
        fun waveform(levels: List<Int>): ByteArray {
            if (levels.isEmpty()) return ByteArray(0)
            val n = minOf(BARS, levels.size)
            val peak = levels.max().coerceAtLeast(1)
            return ByteArray(n) { i ->
                val part = levels.subList(i * levels.size / n, (i + 1) * levels.size / n)
                (part.max().coerceIn(0, peak) * 255 / peak).toByte()
            }
        }
    }
}
