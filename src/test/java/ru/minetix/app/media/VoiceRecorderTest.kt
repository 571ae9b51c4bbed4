/*
 * Records with VoiceRecorder under Robolectric, with the Mic shadow standing in for the microphone
 * and the shadow system clock moved by hand, so the test sets how long each recording lasts. A
 * 1,500 ms recording must give a file, its duration and a waveform. A 300 ms press must give null
 * and leave nothing in the voice cache folder.
 */
package ru.minetix.app.media

import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import ru.minetix.stubs.Mic

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class VoiceRecorderTest {
    private val rec = VoiceRecorder(ApplicationProvider.getApplicationContext())

    @Test fun recordThenStopGivesFileAndDuration() {
        assertTrue(rec.start())
        val levels = mutableListOf<Int>()
        // Fifteen rounds of 100 ms make the 1,500 ms the duration check expects, with one
        // amplitude sample per round.
        repeat(15) {
            levels += rec.amplitude()
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        }
        val r = rec.stop()!!
        assertFalse(rec.recording)
        assertEquals(1500, r.durationMs)
        assertEquals(44_100L * 3, r.file.length()) // 1,5 с PCM 16 бит от стенда микрофона
        val wave = VoiceRecorder.waveform(levels)
        // The waveform holds 1 to 256 bytes, and every level sampled from the Mic shadow must map
        // to 255.
        assertTrue(wave.size in 1..256 && wave.all { it == 255.toByte() })
    }

    @Test fun shortPressGivesNothingAndLeavesNoFile() {
        assertTrue(rec.start())
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        // Too short a recording yields no result at all.
        assertNull(rec.stop())
        // listFiles gives null when the voice folder does not exist, so isNullOrEmpty accepts both
        // a missing and an empty folder.
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir
            .resolve("voice").listFiles().isNullOrEmpty())
    }
}
