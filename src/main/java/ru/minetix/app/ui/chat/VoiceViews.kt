/*
 * Compose pieces for voice and video in a chat: drawn glyphs, a waveform bar chart that turns taps
 * into a seek fraction, a message bubble and a recording preview row, a press-and-drag record
 * button, a recording status row and a full-screen video dialog. The bubble and the preview both
 * collect the shared VoicePlayer state flow and compare its key with their own key to decide
 * whether they are the item being played. While their item is playing, a LaunchedEffect calls
 * player.publish every 100 ms, and the fresh position comes back through that same flow. Each
 * bubble uses its message id as the key, and each preview uses "preview:" plus its file name.
 */
package ru.minetix.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.File
import kotlinx.coroutines.delay
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.media.VoicePlayer
import ru.minetix.app.media.local
import ru.minetix.core.designsystem.Minetix

/**
 * Formats milliseconds as minutes and zero-padded seconds, with negative input clamped to 0:00 and
 * no hour field, e.g. 125000 ms gives 125 s and "2:05", and 3725000 ms gives "62:05".
 */
fun clock(ms: Long): String =
    "%d:%02d".format((ms / 1000).coerceAtLeast(0) / 60, (ms / 1000).coerceAtLeast(0) % 60)

/** Pause glyph: two rounded bars. */
@Composable
private fun PauseGlyph(color: Color) {
    Canvas(Modifier.size(18.dp)) {
        // Both bars are 28% of the width, and the left one starts at 12% while the right one
        // starts at 60%, which leaves a 20% gap and an equal 12% margin on each side.
        val bar = size.width * 0.28f
        drawRoundRect(
            color, Offset(size.width * 0.12f, 0f), Size(bar, size.height),
            cornerRadius = CornerRadius(3f),
        )
        drawRoundRect(
            color, Offset(size.width * 0.6f, 0f), Size(bar, size.height),
            cornerRadius = CornerRadius(3f),
        )
    }
}

/** Microphone icon drawn from shapes (no material icon). */
@Composable
fun MicGlyph(color: Color) {
    // A capsule head spans 34% to 66% of the width, and an arc swept 0 to 180 degrees (clockwise
    // from three o'clock, so the lower half) forms the holder around it, followed by a vertical
    // stem and a horizontal base, all stroked at 10% of the width.
    Canvas(Modifier.size(22.dp)) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.1f
        drawRoundRect(
            color, Offset(w * 0.34f, 0f), Size(w * 0.32f, h * 0.62f),
            cornerRadius = CornerRadius(w * 0.16f),
        )
        drawArc(
            color, 0f, 180f, false,
            topLeft = Offset(w * 0.18f, h * 0.22f), size = Size(w * 0.64f, h * 0.56f),
            style = Stroke(width = stroke),
        )
        drawLine(color, Offset(w / 2f, h * 0.78f), Offset(w / 2f, h * 0.95f), strokeWidth = stroke)
        drawLine(color, Offset(w * 0.32f, h * 0.96f), Offset(w * 0.68f, h * 0.96f), strokeWidth = stroke)
    }
}

/**
 * Voice waveform (bytes 0..255); a flat placeholder is drawn when there is no data.
 * A tap reports the tapped fraction of the width to [onSeek].
 */
@Composable
fun Waveform(
    bytes: ByteArray?,
    progress: Float,
    playedColor: Color,
    unplayedColor: Color,
    modifier: Modifier = Modifier,
    onSeek: ((Float) -> Unit)? = null,
) {
    // Null or empty input falls back to 48 bars of value 40, an amplitude of about 0.157, so each
    // placeholder bar is about 26% of the height (0.12 + 0.157 × 0.88).
    val data = bytes?.takeIf { it.isNotEmpty() } ?: ByteArray(48) { 40 }
    // pointerInput is keyed on Unit and is never restarted, so the tap handler reads this state to
    // reach the latest onSeek, which can switch between null and a lambda as the caller's state
    // changes.
    val seek by rememberUpdatedState(onSeek)
    Canvas(
        modifier
            .pointerInput(Unit) {
                // Dividing by the width gives 0 at the left edge and about 1 at the right edge,
                // and the value is passed on without clamping.
                detectTapGestures { off -> seek?.invoke(off.x / size.width) }
            }
            .height(28.dp),
    ) {
        val n = data.size
        val gap = 2.dp.toPx()
        // The width left after n − 1 gaps is split evenly and held at 1 px or more, e.g. 200 px
        // wide, 48 bars and 2 px gaps give (200 − 94) / 48 ≈ 2.2 px per bar.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
        for (i in 0 until n) {
            // Masking with 0xFF reads the signed byte as 0..255, so a stored -1 becomes 255.
            val amp = (data[i].toInt() and 0xFF) / 255f
            // Amplitude maps onto 12%..100% of the canvas height with a 2 px minimum, so silence
            // still draws a short bar, and each bar is centred vertically.
            val h = (size.height * (0.12f + amp * 0.88f)).coerceAtLeast(2f)
            val x = i * (barW + gap)
            // A bar counts as played when its centre fraction is at or below progress, e.g. with
            // 48 bars and progress 0.5, bar 23 (centre ≈ 0.490) is played and bar 24 (≈ 0.510) is
            // not.
            val frac = (i + 0.5f) / n
            drawRoundRect(
                if (frac <= progress) playedColor else unplayedColor,
                topLeft = Offset(x, (size.height - h) / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f),
            )
        }
    }
}

/**
 * Voice message bubble that shows a play or transfer button, the waveform, the time and a speed
 * chip; everything tied to playback applies only while the player's key equals entity.messageId.
 */
@Composable
fun VoiceBubble(
    entity: AttachmentEntity,
    mine: Boolean,
    player: VoicePlayer,
    onTapMissing: () -> Unit,
) {
    val colors = Minetix.colors
    val st by player.state.collectAsStateWithLifecycle()
    val active = st.key == entity.messageId
    val file = local(entity)
    // Keyed on active and playing, so a change to either cancels and restarts the loop, and st is
    // read through its State delegate on each pass, so the loop ends once playing reads false.
    LaunchedEffect(active, st.playing) {
        while (active && st.playing) { player.publish(); delay(100) }
    }
    // Position over duration, e.g. 3000 of 12000 ms gives 0.25; a zero duration or an inactive
    // bubble yields 0.
    val progress = if (active && st.durationMs > 0) st.positionMs.toFloat() / st.durationMs else 0f

    val fore = if (mine) colors.bubbleOutText else MaterialTheme.colorScheme.primary
    val sub = if (mine) colors.bubbleOutMeta else colors.muted

    Row(
        Modifier.widthIn(min = 220.dp, max = 286.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Round play button; shows the transfer progress while the file is not available.
        Box(
            Modifier
                .size(44.dp)
                .background(fore, CircleShape)
                .clickable {
                    // With a local file the player toggles this message by its id; without one the
                    // tap goes to onTapMissing.
                    if (file != null) player.toggle(entity.messageId, file) else onTapMissing()
                },
            contentAlignment = Alignment.Center,
        ) {
            val onFore = if (mine) colors.bubbleOut else MaterialTheme.colorScheme.onPrimary
            // The ring shows while downloading, or while uploading when there is no file, and it
            // treats entity.progress as a percent.
            if (entity.state == AttachmentState.DOWNLOADING || (entity.state == AttachmentState.UPLOADING && file == null)) {
                CircularProgressIndicator(
                    progress = { entity.progress / 100f },
                    modifier = Modifier.size(30.dp),
                    color = onFore, // contrasts against the button's background fore
                    strokeWidth = 3.dp,
                )
            } else {
                // The branches are checked in order: a failure without a file, then any other
                // missing file, then this message playing, and otherwise a play icon.
                if (file == null && entity.state == AttachmentState.FAILED) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "Повторить", tint = onFore)
                } else if (file == null) {
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Скачать", tint = onFore)
                } else if (active && st.playing) {
                    PauseGlyph(onFore)
                } else {
                    Icon(Icons.Rounded.PlayArrow, contentDescription = "Слушать", tint = onFore)
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // Waveform on top, playback time and speed chip below.
        Column(Modifier.weight(1f)) {
            // Seeking is wired only for the active bubble, so taps on an inactive waveform do
            // nothing, and seek receives the message id with the tap fraction.
            Waveform(
                bytes = entity.waveform,
                progress = progress,
                playedColor = fore,
                unplayedColor = sub.copy(alpha = 0.45f),
                modifier = Modifier.fillMaxWidth(),
                onSeek = if (active) {
                    { f -> player.seek(entity.messageId, f) }
                } else {
                    null
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the running position once the active bubble has moved past zero, and
                // otherwise the stored total duration.
                Text(
                    text = clock(if (active && st.positionMs > 0) st.positionMs else entity.durationMs.toLong()),
                    color = sub,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (entity.state == AttachmentState.CORRUPT) {
                    Text(
                        "  · файл повреждён",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Speed chip — only for the active message.
                if (active) {
                    // Exact float matches: any speed other than 1.5 or 2.0 is labelled "1×", and
                    // each tap on the chip calls cycleSpeed.
                    val label = when (st.speed) {
                        1.5f -> "1,5×"
                        2.0f -> "2×"
                        else -> "1×"
                    }
                    Text(
                        text = label,
                        modifier = Modifier
                            .background(fore.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                            .clickable { player.cycleSpeed() }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = fore,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/**
 * The voice recording button: press-hold — record, release — stop,
 * swipe left — cancel.
 */
@Composable
fun MicButton(
    onStart: () -> Unit,
    onStop: () -> Unit,
    onCancel: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The gesture coroutine is keyed on Unit and is never restarted, so it reads .value at call
    // time to invoke the newest callbacks.
    val currentOnStart = rememberUpdatedState(onStart)
    val currentOnStop = rememberUpdatedState(onStop)
    val currentOnCancel = rememberUpdatedState(onCancel)
    // Distance of a leftward drag that cancels the recording.
    val pxCancel = with(LocalDensity.current) { 110.dp.toPx() }
    Box(
        Modifier
            .size(52.dp)
            .background(MaterialTheme.colorScheme.primary, CircleShape)
            .pointerInput(Unit) {
                // Every gesture calls onStart on press, then exactly one of onCancel or onStop
                // once no pointer is pressed, so even a quick tap produces a start followed by a
                // stop.
                awaitEachGesture {
                    // requireUnconsumed = false: the press starts even if the down event
                    // was already consumed by another handler.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    currentOnStart.value()
                    var dx = 0f
                    var canceled = false
                    do {
                        val ev = awaitPointerEvent()
                        // Follows the pointer that went down, and falls back to the event's first
                        // change if that id is absent.
                        val c = ev.changes.firstOrNull { it.id == down.id } ?: ev.changes.first()
                        dx = c.position.x - down.position.x
                        // dx is measured from the press point, e.g. at density 3 the threshold is
                        // 330 px, so a drag past 330 px to the left cancels, and the flag stays
                        // set even if the finger moves back.
                        if (dx < -pxCancel && !canceled) {
                            canceled = true
                            c.consume()
                            down.consume()
                        }
                    } while (ev.changes.any { it.pressed })
                    // The outcome is decided only after release, so the cancel callback never
                    // fires while the finger is still down.
                    if (canceled) {
                        currentOnCancel.value()
                    } else {
                        currentOnStop.value()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Live recording status: a pulsing dot, the elapsed time and a hint about cancelling.
 */
@Composable
fun RecordingRow(state: VoiceUi.Recording, modifier: Modifier = Modifier) {
    Row(
        modifier.height(52.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Red dot sized by the live recording level.
        Box(
            Modifier
                .size((10 + state.level * 8).dp)
                .background(MaterialTheme.colorScheme.error, CircleShape),
        )
        Spacer(Modifier.width(10.dp))
        // Elapsed time uses the same minutes:seconds format as the bubbles, e.g. 65000 ms reads
        // "1:05".
        Text(clock(state.elapsedMs), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.weight(1f))
        Text("‹ влево — отмена", color = Minetix.colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Playback row for a finished recording before it is sent, with delete, play or pause, a waveform
 * and a time display, sharing the same VoicePlayer as the bubbles.
 */
@Composable
fun VoicePreviewRow(
    state: VoiceUi.Preview,
    player: VoicePlayer,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val st by player.state.collectAsStateWithLifecycle()
    // The key depends only on the file name, so two previews of files with the same name share one
    // playback state.
    val key = "preview:${state.file.name}"
    val active = st.key == key
    LaunchedEffect(active, st.playing) {
        while (active && st.playing) { player.publish(); delay(100) }
    }
    // Release this preview's playback when it leaves composition or the key changes.
    DisposableEffect(key) { onDispose { player.disposePreview(key) } }
    // Same position-over-duration fraction as in the bubble, 0 when inactive or when the duration
    // is 0.
    val p = if (active && st.durationMs > 0) st.positionMs.toFloat() / st.durationMs else 0f
    Row(modifier.height(52.dp), verticalAlignment = Alignment.CenterVertically) {
        // Deletion is left entirely to the caller; this row only invokes onDelete.
        IconButton(onClick = onDelete) {
            Icon(Icons.Rounded.Delete, contentDescription = "Удалить", tint = Minetix.colors.muted)
        }
        // Preview play/pause button.
        Box(
            Modifier
                .size(40.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape)
                .clickable { player.toggle(key, state.file) },
            contentAlignment = Alignment.Center,
        ) {
            if (active && st.playing) {
                PauseGlyph(MaterialTheme.colorScheme.onPrimaryContainer)
            } else {
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = "Прослушать",
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // No onSeek is passed, so taps on the preview waveform do not seek.
        Waveform(
            bytes = state.wave,
            progress = p,
            playedColor = MaterialTheme.colorScheme.primary,
            unplayedColor = Minetix.colors.muted.copy(alpha = 0.45f),
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // Shows the running position while active and past zero, and otherwise the recording's own
        // duration.
        Text(
            clock(if (active && st.positionMs > 0) st.positionMs else state.durationMs.toLong()),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Full-screen dialog that plays a local video file with ExoPlayer and has a close button in the
 * top-right corner.
 */
@Composable
fun VideoPlayerDialog(file: File, onClose: () -> Unit) {
    val context = LocalContext.current
    // A new player is built, prepared and set to start on its own for each distinct file; the
    // DisposableEffect keyed on exo releases the previous one when it is replaced or when the
    // dialog leaves composition.
    val exo = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(exo) { onDispose { exo.release() } }
    // Turning off the platform default width lets the black box fill the whole screen rather than
    // a dialog-sized window.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The factory builds the PlayerView once and attaches the remembered player to it.
            AndroidView(
                factory = { ctx -> PlayerView(ctx).apply { player = exo } },
                modifier = Modifier.fillMaxSize(),
            )
            // statusBarsPadding keeps the close button below the status bar in the full-screen
            // window.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = Color.White)
            }
        }
    }
}
