/*
 * Runs one audio or video call at a time. For an outgoing call it creates a WebRTC peer and sends
 * an offer through Messenger. Signals collected from messenger.calls go to onSignal, which rings,
 * applies the answer, buffers ICE candidates or ends the call. Coroutines launched on the
 * single-thread rtc dispatcher run one after another, so the peer fields need no locks when used
 * from them. The UI reads state, whose phase moves from IDLE to OUTGOING or INCOMING, then
 * CONNECTING, ACTIVE, ENDED and back to IDLE. Every exit goes through finish, which releases
 * media, restores audio, records the call and resets the state.
 */
package ru.minetix.app.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import ru.minetix.app.chat.ChatConnection
import ru.minetix.app.chat.Messenger
import ru.minetix.app.db.CallEntity
import ru.minetix.app.db.CallResult
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.title
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.TurnCredentials
import ru.minetix.app.proto.CallAnswer
import ru.minetix.app.proto.CallBusy
import ru.minetix.app.proto.CallHangup
import ru.minetix.app.proto.CallIce
import ru.minetix.app.proto.CallMessage
import ru.minetix.app.proto.CallOffer
import ru.minetix.app.push.AppVisibility

private const val TAG = "Calls"

/**
 * Машина состояний звонка: предложение/ответ с ICE, рингтон, аудио-маршрут
 * (динамик/Bluetooth/трубка), камера вкл/выкл, переключение фронт/тыл.
 * Работа с WebRTC идёт в основном в rtc-потоке; в UI уходит StateFlow.
 */
class CallManager(
    private val context: Context,
    private val messenger: Messenger,
    private val api: MinetixApi,
    private val chat: ChatDao,
    private val connection: ChatConnection,
    private val scope: CoroutineScope,
) {
    /**
     * One named worker thread wrapped as a coroutine dispatcher. Jobs launched on it run one at a
     * time in submission order, which keeps the plain vars below consistent between setup, ICE
     * handling and teardown.
     */
    private val rtc = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "minetix-call")
    }.asCoroutineDispatcher()

    /**
     * Source of call ids. startCall clears the sign bit, so ids are never negative.
     */
    private val random = SecureRandom()

    /**
     * Only this class writes the state; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(CallUi())
    val state: StateFlow<CallUi> = _state.asStateFlow()

    /**
     * EGL context created on first use and shared by the encoder and decoder factories and the
     * camera texture helper. It is public so renderers can be set up on the same context.
     */
    val eglBase: EglBase by lazy { EglBase.create() }
    /**
     * Tracks are attached to these two sinks only once. setLocalRenderer and setRemoteRenderer
     * change only their target, so a view can come and go without touching the tracks.
     */
    private val localSink = ProxySink()
    private val remoteSink = ProxySink()

    // rtc-потоково изолированное состояние.
    private var factory: PeerConnectionFactory? = null
    /**
     * Non-null from a successful createPeer until finish disposes it.
     */
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    /**
     * Becomes true once the remote description is applied. Until then, incoming candidates wait in
     * pendingRemote, because WebRTC cannot add a candidate before it has a remote description.
     */
    private var remoteSet = false
    private val pendingRemote = mutableListOf<IceCandidate>()
    /**
     * Local candidates in the form "sdpMid\nmLineIndex\nsdp", waiting for the batched send in
     * queueLocal.
     */
    private val pendingLocal = mutableListOf<String>()
    /**
     * Id carried by every message of the current call and matched in onSignal. A stale signal with
     * another id is ignored.
     */
    private var callId = 0L
    private var peer: String? = null
    /**
     * SDP of the incoming offer, kept from onSignal until accept applies it.
     */
    private var offerSdp: String? = null
    /**
     * Start time in milliseconds, saved in the call record and the chat note. Talk duration is
     * counted from connectedAt instead.
     */
    private var startedAt = 0L
    /**
     * Batch timer for local candidates. The two jobs below are the 60-second ring timeout and the
     * 15-second reconnect grace period. finish cancels all three.
     */
    private var flushJob: Job? = null
    private var timeoutJob: Job? = null
    private var disconnectJob: Job? = null
    private var ringtone: Ringtone? = null
    private var ringback: ToneGenerator? = null
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Also true during the 1.5-second ENDED display, so startCall is refused until the state
     * returns to IDLE.
     */
    val inCall: Boolean get() = _state.value.phase != CallPhase.IDLE

    init {
        // Слушаем сигналы звонков с момента создания.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED makes the collector subscribe before the constructor returns, without
            // waiting for a later dispatch.
            messenger.calls.collect {
                withContext(rtc) {
                    // A signal that throws is only logged, so one bad signal does not cancel the whole
                    // flow collection.
                    runCatching { onSignal(it) }
                        .onFailure { Log.w(TAG, "сигнал: ${it.message}") }
                }
            }
        }
    }

    /**
     * Passing null detaches the view. The track keeps feeding the proxy sink.
     */
    fun setLocalRenderer(sink: VideoSink?) { localSink.target = sink }
    fun setRemoteRenderer(sink: VideoSink?) { remoteSink.target = sink }

    // --- исходящий вызов ----------------------------------------------------

    fun startCall(peerId: String, video: Boolean) {
        // Only one call at a time. A second request while any call is shown is ignored.
        if (inCall) return
        // The mask clears the sign bit. For example, a raw value of -5 becomes Long.MAX_VALUE - 4.
        callId = random.nextLong() and Long.MAX_VALUE
        val id = callId
        peer = peerId
        startedAt = System.currentTimeMillis()
        // Published at once, before any network work, so the outgoing screen appears right away.
        // The title starts empty and is filled in from the database on the rtc thread.
        _state.value = CallUi(
            phase = CallPhase.OUTGOING, peerId = peerId, title = "", video = video,
            outgoing = true, speaker = video, status = "Соединение…",
        )
        connection.start()  // сигналинг должен жить всё время вызова
        CallService.start(context, video)
        // Any exception while fetching TURN credentials, building the peer, or creating and
        // sending the offer is caught below and ends the call as FAILED.
        scope.launch(rtc) {
            _state.update { it.copy(title = titleOf(peerId)) }
            try {
                val creds = api.turn()
                createPeer(creds, video)
                // pc is non-null here because createPeer either assigns it or throws.
                val offer = createSdp(pc!!, true)
                // Setting the local offer starts ICE gathering, so candidates begin to arrive
                // through observer.onIceCandidate and queueLocal.
                setSdp(pc!!, true, offer)
                // The offer flags audio-only as the inverse of video.
                messenger.sendCall(
                    peerId, CallMessage(callId, CallOffer(offer.description, !video)), true,
                )
                // A busy reply, an answer or a decline can arrive while the offer is being sent.
                // The status, the ringback and the ring timeout are only for a call still calling.
                if (_state.value.phase != CallPhase.OUTGOING || callId != id) return@launch
                _state.update { it.copy(status = "Вызов…") }
                startRingback()
                // The callee has 60 seconds. Only an answer moves the phase off OUTGOING. If none
                // arrives, the peer gets hangup reason 0 and the call ends as CANCELLED.
                timeoutJob = scope.launch(rtc) {
                    delay(60_000)
                    if (_state.value.phase == CallPhase.OUTGOING) {
                        sendHangup(0)
                        finish(CallResult.CANCELLED, "Нет ответа")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "звонок не начат: ${e.message}")
                // An ApiException with status 503 gets its own message. Every other failure gets
                // the generic one.
                val status = if (e is ApiException && e.status == 503)
                    "Звонки на сервере не настроены" else "Не удалось позвонить"
                finish(CallResult.FAILED, status)
            }
        }
    }

    // --- сигналинг (из Messenger) -------------------------------------------

    private suspend fun onSignal(s: Messenger.CallSignal) {
        // Dispatches on whichever payload the message carries: offer, answer, ice, hangup or busy,
        // checked in that order. Each branch returns, so only the first one present is handled.
        val m = s.msg
        val state = _state.value
        m.offer?.let { offer ->
            // Предложение старше минуты — только запись о пропущенном.
            if (System.currentTimeMillis() - s.serverTs > 60_000L) {
                // An offer older than 60 seconds by server time only leaves a missed-call record
                // and notification. The state does not change and nothing rings.
                recordMissed(s.from, m.callId, !offer.audioOnly, s.serverTs)
                return
            }
            // ENDED counts as free here, unlike inCall, so a new offer can arrive during the
            // post-call pause. In any other non-idle phase, a different call id gets a busy reply.
            // A repeated offer for the current call is ignored.
            if (state.phase != CallPhase.IDLE && state.phase != CallPhase.ENDED) {
                if (m.callId != callId) {
                    messenger.sendCall(s.from, CallMessage(m.callId, busy = CallBusy(true)), true)
                }
                return
            }
            // Свободен: входящий.
            callId = m.callId; peer = s.from; offerSdp = offer.sdp ?: return
            // Clears remoteSet and the candidate buffer so nothing from a previous call carries
            // into this one.
            startedAt = System.currentTimeMillis(); remoteSet = false; pendingRemote.clear()
            val video = !offer.audioOnly
            val title = titleOf(s.from)
            _state.value = CallUi(
                phase = CallPhase.INCOMING, peerId = s.from, title = title,
                video = video, outgoing = false, speaker = video,
                status = if (video) "Видеозвонок" else "Аудиозвонок",
            )
            connection.start()
            CallNotifications.showIncoming(context, _state.value)
            startRinging()
            // An unanswered incoming call ends as MISSED after 60 seconds. No hangup is
            // sent to the caller.
            timeoutJob = scope.launch(rtc) {
                delay(60_000)
                if (_state.value.phase == CallPhase.INCOMING) {
                    finish(CallResult.MISSED, "Пропущенный")
                }
            }
            return
        }
        // Остальное — только от текущего собеседника текущего звонка.
        if (m.callId != callId || s.from != peer) return
        m.answer?.let { answer ->
            if (state.phase != CallPhase.OUTGOING) return
            stopRingback(); timeoutJob?.cancel()
            _state.update { it.copy(phase = CallPhase.CONNECTING, status = "Соединение…") }
            pc?.let { conn ->
                val desc = answer.sdp ?: return
                setSdp(conn, false, SessionDescription(SessionDescription.Type.ANSWER, desc))
            }
            // The remote answer is now applied, so candidates buffered before it can be added.
            remoteSet = true
            drainRemote()
            return
        }
        // Each candidate string is parsed, and malformed ones are skipped. Parsed ones go straight
        // to pc only after the remote description is set; before that they are buffered.
        m.ice?.let { ice ->
            for (cand in ice.candidates) {
                parseCandidate(cand)?.let {
                    if (remoteSet) pc?.addIceCandidate(it) else pendingRemote.add(it)
                }
            }
            return
        }
        m.hangup?.let {
            // INCOMING means the caller gave up, so the call is recorded as missed. While
            // OUTGOING, reason 1 (sent by decline) maps to declined. Otherwise, an ACTIVE call
            // ends normally as ANSWERED, and any other phase ends as CANCELLED. For example, a
            // hangup during CONNECTING ends as CANCELLED.
            when {
                state.phase == CallPhase.INCOMING ->
                    finish(CallResult.MISSED, "Пропущенный")
                state.phase == CallPhase.OUTGOING && it.reason == 1 ->
                    finish(CallResult.DECLINED, "Собеседник отклонил вызов")
                else -> finish(
                    if (state.phase == CallPhase.ACTIVE) CallResult.ANSWERED else CallResult.CANCELLED,
                    "Звонок завершён",
                )
            }
            return
        }
        // A busy reply matters only before the callee answers.
        if (m.busy != null && state.phase == CallPhase.OUTGOING) {
            finish(CallResult.BUSY, "Собеседник разговаривает")
        }
    }

    // --- принятие / отклонение / завершение ---------------------------------

    fun accept() {
        // Valid only while ringing. Ringing, the timeout and the notification stop before the
        // phase changes to CONNECTING.
        if (_state.value.phase != CallPhase.INCOMING) return
        stopRinging(); timeoutJob?.cancel()
        CallNotifications.cancelIncoming(context)
        // Snapshot taken before the update. Only its video flag is used below.
        val state = _state.value
        _state.update { it.copy(phase = CallPhase.CONNECTING, status = "Соединение…") }
        CallService.start(context, state.video)
        // Order matters. The offer is set as the remote description first, then the buffered
        // candidates are added, then the answer is created, set locally and sent.
        scope.launch(rtc) {
            try {
                val id = peer ?: return@launch
                val creds = api.turn()
                createPeer(creds, state.video)
                val offer = offerSdp ?: return@launch
                setSdp(pc!!, false, SessionDescription(SessionDescription.Type.OFFER, offer))
                remoteSet = true
                drainRemote()
                val answer = createSdp(pc!!, false)
                setSdp(pc!!, true, answer)
                messenger.sendCall(
                    id, CallMessage(callId, answer = CallAnswer(answer.description)), true,
                )
            } catch (e: Exception) {
                Log.w(TAG, "ответ не удался: ${e.message}")
                // On any failure the caller gets hangup reason 5, and the call ends here as
                // FAILED.
                sendHangup(5)
                finish(CallResult.FAILED, "Не удалось соединиться")
            }
        }
    }

    /**
     * Sends hangup reason 1. The caller's onSignal turns that into DECLINED.
     */
    fun decline() {
        if (_state.value.phase != CallPhase.INCOMING) return
        scope.launch(rtc) {
            sendHangup(1)
            finish(CallResult.DECLINED, "Вызов отклонён")
        }
    }

    fun hangup() {
        // The phase is read before launching, so the finish reason matches the phase when hangup
        // was called.
        val phase = _state.value.phase
        if (phase == CallPhase.IDLE || phase == CallPhase.ENDED) return
        // A ringing call is declined instead, so the caller sees reason 1.
        if (phase == CallPhase.INCOMING) return decline()
        scope.launch(rtc) {
            sendHangup(0)
            finish(
                if (phase == CallPhase.ACTIVE) CallResult.ANSWERED else CallResult.CANCELLED,
                "Звонок завершён",
            )
        }
    }

    /**
     * Best effort: send failures are swallowed so teardown always continues. With no peer, nothing
     * is sent.
     */
    private suspend fun sendHangup(reason: Int) {
        val id = peer ?: return
        runCatching {
            messenger.sendCall(id, CallMessage(callId, hangup = CallHangup(reason)), true)
        }
    }

    // --- управление микрофоном / камерой / маршрутом ------------------------

    fun toggleMute() {
        // When muted, the local audio track is disabled but stays attached, so the peer receives
        // silence.
        val muted = !_state.value.muted
        audioTrack?.setEnabled(!muted)
        _state.update { it.copy(muted = muted) }
    }

    /**
     * Turning the speaker on or off always drops Bluetooth. toggleBluetooth in turn always turns
     * the speaker off.
     */
    fun toggleSpeaker() = setRoute(speaker = !_state.value.speaker, bluetooth = false)

    fun toggleBluetooth() = setRoute(speaker = false, bluetooth = !_state.value.bluetooth)

    fun toggleCamera() {
        // The flag changes at once. The track switch and capture start or stop run on rtc, and
        // capture errors are ignored.
        val on = !_state.value.cameraOn
        scope.launch(rtc) {
            videoTrack?.setEnabled(on)
            runCatching { if (on) capturer?.startCapture(1280, 720, 30) else capturer?.stopCapture() }
        }
        _state.update { it.copy(cameraOn = on) }
    }

    fun switchCamera() {
        // Does nothing when there is no capturer. The null handler means no result callback.
        capturer?.switchCamera(null)
    }

    /**
     * On Android 12 and later, Bluetooth takes priority over the speaker, and otherwise the
     * earpiece is chosen. If no matching device exists, the communication device is cleared and
     * the system picks one. Older versions toggle SCO and the speakerphone flag instead.
     */
    private fun setRoute(speaker: Boolean, bluetooth: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audio.availableCommunicationDevices
            val target = when {
                bluetooth -> devices.firstOrNull {
                    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
                }
                speaker -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                else -> devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (target != null) audio.setCommunicationDevice(target)
            else audio.clearCommunicationDevice()
        } else {
            if (bluetooth) {
                audio.startBluetoothSco()
                audio.isBluetoothScoOn = true
            } else {
                audio.isBluetoothScoOn = false
                audio.stopBluetoothSco()
            }
            audio.isSpeakerphoneOn = speaker
        }
        // The flags record what was requested, even when no matching device was found. The
        // proximity sensor stays on for a voice call off the speaker, Bluetooth included.
        _state.update { it.copy(speaker = speaker, bluetooth = bluetooth) }
        // Датчик приближения нужен только для голосового звонка в трубку.
        CallService.updateProximity(context, !speaker && !_state.value.video)
    }

    /**
     * Checked once per call in createPeer to decide whether the UI offers a Bluetooth button.
     */
    private fun bluetoothAvailable(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.availableCommunicationDevices.any {
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
        } else {
            // Older versions need both off-call SCO support and an SCO output device currently
            // listed.
            audio.isBluetoothScoAvailableOffCall && audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        }
    }

    // --- WebRTC-фабрика и соединение (rtc-поток) ----------------------------

    private fun ensureFactory(): PeerConnectionFactory {
        // Built once and reused for every later call. finish never disposes it, so initialize runs
        // only on the first call.
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        // Requests the device's hardware echo canceller and noise suppressor for call audio.
        val audioModule = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        // In the encoder factory, the two true arguments turn on Intel VP8 and H.264 High profile.
        // Both factories share the EGL context.
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioModule)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    /**
     * Builds a peer whose only ICE server comes from the fetched TURN credentials, sets up audio
     * routing, and adds the microphone track and, for video, a camera track.
     */
    private fun createPeer(creds: TurnCredentials, video: Boolean) {
        val f = ensureFactory()
        val servers = listOf(
            PeerConnection.IceServer.builder(creds.urls)
                .setUsername(creds.username)
                .setPassword(creds.credential)
                .createIceServer()
        )
        // Unified Plan matches the addTrack and onTrack use below. Continual gathering keeps
        // producing candidates after network changes.
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        }
        // WebRTC callbacks arrive through observer, declared at the end of the class.
        val connection = f.createPeerConnection(config, observer)
            ?: throw IllegalStateException("PeerConnection не создан")
        pc = connection

        // Маршрут: видео — на громкую, голос — в трубку.
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // Communication mode is set before routing. Video calls start on the speaker, voice calls
        // on the earpiece.
        setRoute(speaker = video, bluetooth = false)
        _state.update { it.copy(bluetoothAvailable = bluetoothAvailable()) }

        // The audio track is enabled from the start regardless of the current mute flag.
        val aSource = f.createAudioSource(MediaConstraints())
        audioSource = aSource
        val aTrack = f.createAudioTrack("audio0", aSource)
        connection.addTrack(aTrack, listOf("minetix"))
        audioTrack = aTrack

        // Without camera permission, or with no camera at all, the call goes ahead with no local
        // video track while state.video stays true.
        if (video && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            val enumerator = Camera2Enumerator(context)
            // Prefers a front camera and otherwise takes the first one listed.
            val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            if (deviceName != null) {
                val camera = enumerator.createCapturer(deviceName, null)
                val helper = SurfaceTextureHelper.create("minetix-camera", eglBase.eglBaseContext)
                // false marks the source as a camera rather than a screencast.
                val vSource = f.createVideoSource(false)
                camera.initialize(helper, context, vSource.capturerObserver)
                camera.startCapture(1280, 720, 30)
                capturer = camera
                textureHelper = helper
                videoSource = vSource
                val vTrack = f.createVideoTrack("video0", vSource)
                // The local preview reaches the UI through localSink.
                vTrack.addSink(localSink)
                connection.addTrack(vTrack, listOf("minetix"))
                videoTrack = vTrack
            }
        }
    }

    private suspend fun onIce(state: PeerConnection.IceConnectionState) {
        // CONNECTED and COMPLETED both mean media is flowing. connectedAt is set only the first
        // time, so a reconnect does not reset the call length.
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                disconnectJob?.cancel()
                _state.update {
                    it.copy(
                        phase = CallPhase.ACTIVE,
                        connectedAt = if (it.connectedAt == 0L) System.currentTimeMillis()
                        else it.connectedAt,
                        status = null,
                    )
                }
                CallService.update(context)
            }
            // Gives ICE 15 seconds to recover. A later CONNECTED cancels this job. Otherwise the
            // call ends as ANSWERED.
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                _state.update { it.copy(status = "Переподключение…") }
                disconnectJob?.cancel()
                disconnectJob = scope.launch(rtc) {
                    delay(15_000)  // ICE иногда восстанавливается сам
                    sendHangup(5)
                    finish(CallResult.ANSWERED, "Связь потеряна")
                }
            }
            // Ends as ANSWERED if the call was ever connected, and as FAILED otherwise.
            PeerConnection.IceConnectionState.FAILED -> {
                sendHangup(5)
                finish(
                    if (_state.value.connectedAt > 0L) CallResult.ANSWERED else CallResult.FAILED,
                    "Связь не установилась",
                )
            }
            else -> Unit
        }
    }

    // --- ICE-кандидаты --------------------------------------------------------

    private fun queueLocal(c: IceCandidate) {
        // Called on rtc from observer. Candidates are sent in batches: for example, five arriving
        // within 200 ms go out as one message of five strings.
        pendingLocal.add("${c.sdpMid}\n${c.sdpMLineIndex}\n${c.sdp}")
        // While a send is pending, new candidates are only appended to the batch.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch(rtc) {
            delay(200)
            val batch = pendingLocal.toList()
            pendingLocal.clear()
            // With no peer, the batch is dropped. The list has already been cleared either way.
            val id = peer ?: return@launch
            if (batch.isEmpty()) return@launch
            runCatching {
                messenger.sendCall(id, CallMessage(callId, ice = CallIce(batch)), false)
            }
        }
    }

    /**
     * Reverses the format used in queueLocal. For example, "0\n0\ncandidate:x" gives mid "0" and
     * index 0. A string with fewer than three parts, or a non-numeric index, gives null.
     */
    private fun parseCandidate(s: String): IceCandidate? {
        val parts = s.split("\n", limit = 3)
        if (parts.size != 3) return null
        val mline = parts[1].toIntOrNull() ?: return null
        return IceCandidate(parts[0], mline, parts[2])
    }

    /**
     * Adds all buffered remote candidates in arrival order, then empties the buffer. Without a pc,
     * the buffer is kept.
     */
    private fun drainRemote() {
        val conn = pc ?: return
        for (c in pendingRemote) conn.addIceCandidate(c)
        pendingRemote.clear()
    }

    // --- асинк-обёртки WebRTC (колбэки → suspend) ---------------------------

    private suspend fun createSdp(pc: PeerConnection, offer: Boolean): SessionDescription {
        // Turns the offer or answer callback into a suspend result. Set callbacks are ignored, and
        // isActive keeps a late callback from resuming twice.
        return suspendCancellableCoroutine { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    if (cont.isActive) cont.resume(desc)
                }
                override fun onCreateFailure(error: String?) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException("SDP: $error"))
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }
            if (offer) pc.createOffer(observer, MediaConstraints())
            else pc.createAnswer(observer, MediaConstraints())
        }
    }

    /**
     * Suspends until the local or remote description is applied, and throws the WebRTC error
     * message on failure.
     */
    private suspend fun setSdp(
        pc: PeerConnection, local: Boolean, desc: SessionDescription,
    ) {
        suspendCancellableCoroutine<Unit> { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {}
                override fun onCreateFailure(error: String?) {}
                override fun onSetSuccess() {
                    if (cont.isActive) cont.resume(Unit)
                }
                override fun onSetFailure(error: String?) {
                    if (cont.isActive) cont.resumeWithException(IllegalStateException("SDP: $error"))
                }
            }
            if (local) pc.setLocalDescription(observer, desc)
            else pc.setRemoteDescription(observer, desc)
        }
    }

    // --- рингтон / сигнал ожидания ------------------------------------------

    private fun startRinging() {
        // Uses the user's ringtone, falling back to the system default. Looping needs Android 9 or
        // later. Any failure leaves the call silent rather than ending it.
        runCatching {
            val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }
        runCatching {
            val vibrator = context.getSystemService(Vibrator::class.java)
            // Vibrates 800 ms on and 800 ms off. Repeat index 0 loops the pattern until
            // stopRinging cancels it.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
        }
    }

    /**
     * Safe to call when nothing is ringing.
     */
    private fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { context.getSystemService(Vibrator::class.java)?.cancel() }
    }

    /**
     * Caller-side ringing tone on the voice-call stream at volume 70 out of 100.
     */
    private fun startRingback() {
        runCatching {
            ringback = ToneGenerator(
                AudioManager.STREAM_VOICE_CALL, 70,
            ).apply { startTone(ToneGenerator.TONE_SUP_RINGTONE) }
        }
    }

    private fun stopRingback() {
        // release frees the tone generator, which is why the field is set to null afterwards.
        runCatching { ringback?.stopTone(); ringback?.release() }
        ringback = null
    }

    // --- завершение (rtc-поток) ----------------------------------------------

    // reason: 0 — разговор состоялся, 1 — пропущенный, 2 — отклонён,
    // 3 — прерван до соединения, 4 — ошибка, 5 — занято.
    private suspend fun finish(reason: Int, status: String) {
        val state = _state.value
        if (state.phase == CallPhase.IDLE || state.phase == CallPhase.ENDED) return
        // The ring timeout and the reconnect grace end the call from their own job: that job is
        // not cancelled, or the record below would never be written and ENDED would stay.
        val self = coroutineContext[Job]
        listOf(timeoutJob, disconnectJob, flushJob).forEach { if (it !== self) it?.cancel() }
        stopRinging(); stopRingback()
        CallNotifications.cancelIncoming(context)

        // stopCapture can throw, so it is wrapped, and the capturer is still disposed.
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        videoTrack?.dispose(); videoTrack = null
        videoSource?.dispose(); videoSource = null
        textureHelper?.dispose(); textureHelper = null
        audioTrack?.dispose(); audioTrack = null
        audioSource?.dispose(); audioSource = null
        pc?.dispose(); pc = null
        localSink.target = null; remoteSink.target = null

        // Restores normal audio mode and routing, ignoring errors.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
            audio.isSpeakerphoneOn = false
            audio.stopBluetoothSco()
            audio.mode = AudioManager.MODE_NORMAL
        }
        CallService.stop(context)
        // Clears per-call buffers so the next call starts clean. pc is already null at this point.
        remoteSet = false; pendingRemote.clear(); pendingLocal.clear()
        // ENDED is set before the record is written, which suspends, so a second finish for this
        // call (a double tap, or a remote hangup racing a local decline) stops at the check above.
        _state.value = state.copy(phase = CallPhase.ENDED, status = status)

        // Вехи в беседу (вход/исход/пропущенный) и в таблицу «Звонки».
        peer?.let { id ->
            val duration = if (state.connectedAt > 0)
                ((System.currentTimeMillis() - state.connectedAt) / 1000).toInt() else 0
            // Duration counts whole seconds from the first ICE connection. For example,
            // connectedAt 1,000,000 ms and now 1,125,900 ms give 125. A call that never connected
            // gets 0.
            val record = CallEntity(
                callId.toString(), id, state.outgoing,
                state.video, startedAt, duration, reason,
            )
            chat.putCall(record)
            // Missed wins over direction. Only a missed call is flagged in the note and gets a
            // notification.
            val text = if (reason == CallResult.MISSED) "📞 Пропущенный звонок"
                else if (state.outgoing) "📞 Исходящий звонок"
                else "📞 Входящий звонок"
            messenger.noteCall(id, text, record.startedAt, reason == CallResult.MISSED)
            if (reason == CallResult.MISSED) {
                CallNotifications.showMissed(context, id, state.title)
            }
        }

        // Keeps the final status on screen for 1.5 seconds. An incoming offer may arrive
        // meanwhile, since onSignal treats ENDED as free. The phase check keeps the reset from
        // wiping that new call.
        delay(1500)
        if (_state.value.phase == CallPhase.ENDED) _state.value = CallUi()
        // После вызова сигналинг больше не нужен (если не на переднем плане).
        if (!inCall && !AppVisibility.foreground) connection.stop()
    }

    /**
     * Used for stale offers. It stores an incoming, MISSED, zero-length record without
     * touching the call state.
     */
    private suspend fun recordMissed(from: String, id: Long, video: Boolean, at: Long) {
        chat.putCall(
            CallEntity(id.toString(), from, false, video, at, 0, CallResult.MISSED),
        )
        messenger.noteCall(from, "📞 Пропущенный звонок", at, true)
        val title = titleOf(from)
        CallNotifications.showMissed(context, from, title)
    }

    /**
     * Uses the conversation title, falling back to a generic name when there is no conversation or
     * title.
     */
    private suspend fun titleOf(peerId: String): String {
        val conversation = chat.conversation(peerId)
        return conversation?.title() ?: "Собеседник"
    }

    /**
     * Callbacks arrive on WebRTC's own threads. Candidate and ICE state events are moved onto rtc.
     * onTrack sends incoming video to remoteSink and sets remoteVideo on the UI state.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            scope.launch(rtc) { queueLocal(candidate) }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            if (track is VideoTrack) {
                track.addSink(remoteSink)
                _state.update { it.copy(remoteVideo = true) }
            }
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            scope.launch(rtc) { onIce(state) }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
    }

    /** Интент на экран вызова (полноэкран-уведомление/тап по уведомлению). */
    fun screenIntent(accept: Boolean = false): Intent =
        Intent(context, CallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("accept", accept)

    /** Передаёт кадры текущей цели, которую можно заменить или убрать. */
    private class ProxySink : VideoSink {
        @Volatile var target: VideoSink? = null
        override fun onFrame(frame: VideoFrame) {
            target?.onFrame(frame)
        }
    }
}
