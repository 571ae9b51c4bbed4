/*
 * Shows the call screen for a CallManager and redraws it whenever the manager's state flow emits a
 * new CallUi. CallScreen picks the layout from the call phase and the video flags, and it passes
 * the remote and local video views to the manager while they exist. Both ways of answering, the
 * auto-accept on entry and the answer button, go through accept. accept checks permissions first,
 * and if they are missing it starts the permission launcher, whose callback then accepts or
 * declines. CallScreen calls onDone once the phase returns to IDLE, which includes the case where
 * the phase is already IDLE on the first composition. CallActivity hosts the screen over the lock
 * screen; an intent with accept=true (the notification's "Ответить") answers at once.
 */
package ru.minetix.app.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothAudio
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import ru.minetix.app.ui.chat.MicGlyph
import ru.minetix.app.ui.common.Avatar
import ru.minetix.core.designsystem.MinetixPalette
import ru.minetix.core.designsystem.MinetixTheme

/** Экран звонка: поверх экрана блокировки, экран не гаснет. */
@AndroidEntryPoint(ComponentActivity::class)
class CallActivity : Hilt_CallActivity() {
    @Inject lateinit var calls: CallManager
    private val acceptNow = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        acceptNow.value = intent.getBooleanExtra("accept", false)
        setContent {
            MinetixTheme { CallScreen(calls, acceptNow = acceptNow.value, onDone = ::finish) }
        }
    }

    /** Окно уже открыто (singleTop): «Ответить» из уведомления приходит сюда. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        acceptNow.value = intent.getBooleanExtra("accept", false)
    }

    companion object {
        /** Микрофон обязателен; камера — только для видео и не обязательна. */
        fun permissionsFor(video: Boolean): Array<String> =
            if (video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            else arrayOf(Manifest.permission.RECORD_AUDIO)

        fun hasCallPermissions(ctx: Context, video: Boolean): Boolean = permissionsFor(video).all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}

/** UI звонка: без видео — тёмный фон с аватаром, при видеозвонке — полноэкранный
 *  удалённый поток и своя камера в углу. */
@Composable
fun CallScreen(manager: CallManager, acceptNow: Boolean, onDone: () -> Unit) {
    val state by manager.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Only the RECORD_AUDIO result decides the outcome, so the call is accepted whenever audio is
    // granted, whatever the other entries in the result map say.
    val permsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result[Manifest.permission.RECORD_AUDIO] == true) manager.accept() else manager.decline()
    }
    // Keyed on acceptNow, this runs when the screen enters composition and again when a later intent
    // asks to accept, and has an effect only if the phase is INCOMING at that moment.
    LaunchedEffect(acceptNow) {
        if (acceptNow && state.phase == CallPhase.INCOMING) accept(ctx, manager, permsLauncher, state)
    }

    // Keyed on the phase, this runs again after every phase change and calls onDone as soon as one
    // of them is IDLE.
    LaunchedEffect(state.phase) { if (state.phase == CallPhase.IDLE) onDone() }

    // now is ticked so that the elapsed-time text recomposes. Half-second steps keep the displayed
    // seconds no more than about 0.5 s behind.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(state.connectedAt) {
        // state is a delegated local, so each check reads the current value, and the loop stops
        // once connectedAt falls back to 0 or below. A new connectedAt restarts the effect.
        while (state.connectedAt > 0) { now = System.currentTimeMillis(); delay(500) }
    }

    // INCOMING, ENDED and any other phase never show video, even on a video call, and fall back to
    // the avatar layout.
    val inCall = state.phase == CallPhase.ACTIVE || state.phase == CallPhase.CONNECTING || state.phase == CallPhase.OUTGOING
    val showVideo = state.video && inCall
    Box(Modifier.fillMaxSize().background(Color(0xFF0E1A33)), contentAlignment = Alignment.TopStart) {
        if (showVideo) {
            // Удалённый поток — на весь экран.
            AndroidView(
                factory = { c ->
                    SurfaceViewRenderer(c).apply {
                        // The renderer must share the manager's EGL context to draw the manager's
                        // frames. onRelease detaches it from the manager before release, so the
                        // manager stops pointing at a released view.
                        init(manager.eglBase.eglBaseContext, null)
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        setEnableHardwareScaler(true)
                        manager.setRemoteRenderer(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { manager.setRemoteRenderer(null); it.release() },
            )
            // Своя камера — маленьким прямоугольником в углу (поверх удалённого).
            if (state.cameraOn) {
                // The preview exists only while cameraOn is true. Turning the camera off removes
                // this view, which runs its onRelease and clears the manager's local renderer.
                AndroidView(
                    factory = { c ->
                        SurfaceViewRenderer(c).apply {
                            init(manager.eglBase.eglBaseContext, null)
                            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                            setMirror(true)
                            // Both renderers are SurfaceViews, and this call puts the preview
                            // surface above the full-screen remote one.
                            setZOrderMediaOverlay(true)
                            manager.setLocalRenderer(this)
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(12.dp)
                        .size(width = 110.dp, height = 160.dp)
                        .clip(RoundedCornerShape(14.dp)),
                    onRelease = { manager.setLocalRenderer(null); it.release() },
                )
            }
        }

        // Оверлей: заголовок/статус + кнопки (одинаково при видео и аудио).
        // navigationBarsPadding — чтобы кнопки не уехали под системную навигацию.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // В видеозвонке, когда приходит видео собеседника, аватар скрываем;
            // в остальных случаях показываем аватар как обычно.
            if (!showVideo || !state.remoteVideo) {
                // The avatar is hidden only when video is shown and the remote side is sending
                // video. In every other case it stays.
                Spacer(Modifier.height(48.dp))
                // A blank title is replaced with "?" so the avatar always gets a non-blank name.
                Avatar(state.title.ifBlank { "?" }, size = 112)
                Spacer(Modifier.height(20.dp))
            }
            Text(state.title, color = Color.White, style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            // A status always wins. In ACTIVE without a status, the text is the elapsed time, for
            // example 65000 ms gives "1:05". Otherwise it is empty. The result is typed nullable,
            // hence the fallback below.
            val text = when {
                state.status != null && state.phase != CallPhase.ACTIVE -> state.status
                state.phase == CallPhase.ACTIVE -> state.status ?: clock(now - state.connectedAt)
                else -> ""
            }
            Text(text ?: "", color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodyLarge)

            // The weighted spacer takes all free height, which pushes the buttons to the bottom.
            Spacer(Modifier.weight(1f))

            // INCOMING shows answer and decline, ENDED shows no buttons, and every other phase
            // shows the in-call controls.
            when (state.phase) {
                CallPhase.INCOMING -> {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        RoundButton(MinetixPalette.callEnd, "Отклонить", { manager.decline() }) {
                            Icon(Icons.Filled.CallEnd, null, tint = Color.White)
                        }
                        // Answering goes through accept so that missing permissions are requested
                        // before the manager is told to accept.
                        RoundButton(Color(0xFF2FB36B), "Ответить", { accept(ctx, manager, permsLauncher, state) }) {
                            Icon(Icons.Filled.Call, null, tint = Color.White)
                        }
                    }
                }
                CallPhase.ENDED -> {}
                else -> {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        Toggle(state.muted, "Микрофон", { manager.toggleMute() }) {
                            // A muted toggle has a white background, so the glyph takes the
                            // toggle's content colour, dark there, to stay visible.
                            MicGlyph(LocalContentColor.current)
                        }
                        Toggle(state.speaker, "Динамик", { manager.toggleSpeaker() }) { Icon(Icons.Filled.VolumeUp, null) }
                        // The Bluetooth toggle is shown only while a Bluetooth route is reported
                        // available.
                        if (state.bluetoothAvailable) {
                            Toggle(state.bluetooth, "Bluetooth", { manager.toggleBluetooth() }) {
                                Icon(Icons.Filled.BluetoothAudio, null)
                            }
                        }
                        if (state.video) {
                            // Like mute, this toggle is highlighted in the off state, here when
                            // the camera is off.
                            Toggle(!state.cameraOn, "Камера", { manager.toggleCamera() }) { Icon(Icons.Filled.Videocam, null) }
                            // Switching camera is an action rather than a state, so it is never
                            // highlighted.
                            Toggle(false, "Сменить", { manager.switchCamera() }) { Icon(Icons.Filled.Cameraswitch, null, tint = Color.White) }
                        }
                    }
                    Spacer(Modifier.height(28.dp))
                    RoundButton(MinetixPalette.callEnd, "Завершить", { manager.hangup() }) {
                        Icon(Icons.Filled.CallEnd, null, tint = Color.White)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Принятие звонка: если разрешений не хватает, сначала запрашиваем их. */
private fun accept(
    ctx: Context,
    manager: CallManager,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: CallUi,
) {
    // The video flag decides which permission set is checked and requested. When permissions are
    // missing, the launcher callback in CallScreen makes the final accept or decline.
    if (CallActivity.hasCallPermissions(ctx, state.video)) manager.accept()
    else launcher.launch(CallActivity.permissionsFor(state.video))
}

/**
 * Negative durations clamp to 0. At an hour or more the format is h:mm:ss, so 3725000 ms gives
 * s=3725 and "1:02:05". Below an hour it is m:ss, so 59000 gives "0:59".
 */
private fun clock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * A 72 dp circle in the given colour with the icon content centred, and the label underneath. The
 * whole circle is the click target.
 */
@Composable
private fun RoundButton(color: Color, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(72.dp).background(color, CircleShape).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { content() }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun Toggle(checked: Boolean, label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The fixed 72 dp width keeps every toggle column the same size, so the labels line up in the
    // SpaceEvenly rows. A checked toggle gets a solid white circle and an unchecked one a
    // translucent white circle; the content colour is dark on the solid one, so an untinted icon
    // stays visible.
    Column(Modifier.width(72.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(56.dp)
                .background(if (checked) Color.White else Color.White.copy(alpha = 0.16f), CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) { CompositionLocalProvider(LocalContentColor provides if (checked) Color(0xFF0E1A33) else Color.White) { content() } }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
    }
}
