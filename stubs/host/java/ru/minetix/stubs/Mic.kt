/*
 * Stands in for the microphone (and its encoder) behind android.media.MediaRecorder under
 * Robolectric, whose own shadow keeps the recorder's state but writes no audio. Between start and
 * stop the stand-in "hears" a steady 440 Hz tone: stop writes that stretch of (Robolectric) time
 * as 16-bit mono PCM at the recorder's sampling rate into its output file (raw PCM, not AAC), and
 * getMaxAmplitude reports the tone's peak while recording. Tests opt in with
 * @Config(shadows = [Mic::class]).
 */
package ru.minetix.stubs

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    private var from = 0L

    @Implementation
    override fun start() {
        super.start()
        from = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val rate = audioSamplingRate.takeIf { it > 0 } ?: 8000
        val samples = ((SystemClock.elapsedRealtime() - from) * rate / 1000).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) pcm.putShort((PEAK * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        File(outputPath).writeBytes(pcm.array())
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = if (state == STATE_RECORDING) PEAK else 0

    private companion object {
        const val PEAK = 12_000
    }
}
