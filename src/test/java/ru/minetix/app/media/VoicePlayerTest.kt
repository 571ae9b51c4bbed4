/*
 * Plays silent WAV files through VoicePlayer under Robolectric and checks its published state
 * after each step. The until helper drives it: each round reads the state, calls publish, idles
 * the main looper and sleeps briefly so the player's own thread can move on, optionally advancing
 * the shadow clock. The single test runs in a fixed order, each step starting from the state the
 * last one left: play, seek, speed change, pause, resume to the end, then a preview under another
 * key.
 */
package ru.minetix.app.media

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** A voice note played through ExoPlayer: seek, speed, pause, and the end going back to the start. */
@RunWith(RobolectricTestRunner::class)
class VoicePlayerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val player = VoicePlayer(ctx)

    /** [ms] of silence as 8 kHz 16-bit mono WAV. */
    private fun wav(name: String, ms: Int): File {
        // Sample bytes are rate × 2 bytes × ms / 1000, so 2,000 ms gives 16,000 × 2 = 32,000 bytes
        // after the 44-byte header.
        val data = 8_000 * 2 * ms / 1000
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        // A standard PCM WAVE header: RIFF size is 36 + data, a 16-byte fmt chunk, format 1, one
        // channel, 8,000 Hz, 16,000 bytes/s, block align 2, 16 bits. ByteBuffer.allocate
        // zero-fills, so the samples are silence.
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8_000).putInt(16_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        return File(ctx.cacheDir, name).apply { writeBytes(b.array()) }
    }

    /** Lets the player's thread and the main looper run, the clock moving [stepMs] a round. */
    private fun until(stepMs: Long = 0, done: (VoicePlayer.State) -> Boolean) {
        var rounds = 0
        // The predicate sees the value read before this round's publish call.
        while (!done(player.state.value.also { player.publish() })) {
            // Gives up after 3,000 rounds and names the last state.
            check(++rounds < 3_000) { "timed out at ${player.state.value}" }
            if (stepMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test fun playsSeeksChangesSpeedAndEndsAtTheStart() {
        val note = wav("note.wav", 2_000)
        player.toggle("m1", note)
        until { it.durationMs == 2_000L }
        assertTrue(player.state.value.playing)

        // Half of the 2,000 ms note, so the position must reach 1,000 ms.
        player.seek("m1", 0.5f)
        until { it.positionMs >= 1_000 }
        player.cycleSpeed()
        assertEquals(1.5f, player.state.value.speed)
        player.toggle("m1", note)
        assertFalse(player.state.value.playing)

        player.toggle("m1", note)
        // The clock moves 20 ms a round so playback can reach the end. After that the key stays m1
        // with the position back at 0.
        until(stepMs = 20) { !it.playing }
        assertEquals("m1" to 0L, player.state.value.key to player.state.value.positionMs)

        // A new key starts another file but keeps the 1.5 speed chosen earlier.
        player.toggle("preview:rec.wav", wav("rec.wav", 1_000))
        assertEquals(1.5f, player.state.value.speed)
        player.disposePreview("preview:rec.wav")
        assertEquals(null, player.state.value.key)
    }
}
