/*
 * Drives one conversation screen, keyed by the peerId taken from the saved state. It merges the
 * DAO's message, reaction and attachment streams into display items and turns messenger typing
 * timestamps into a flag. Mutable flows carry the draft, reply target, presence, one-line notices
 * and the voice UI state. Sends, reactions, uploads and downloads run in the app's scope, so they
 * finish after the chat is closed; blocking and reports run in viewModelScope. Failures are
 * reported through notice. Voice goes Idle → Recording → Preview → Idle,
 * and each step checks the current state before it acts.
 */
package ru.minetix.app.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import ru.minetix.app.calls.CallManager
import ru.minetix.app.chat.Messenger
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.media.Attachments
import ru.minetix.app.media.TooLargeException
import ru.minetix.app.media.VoicePlayer
import ru.minetix.app.media.VoiceRecorder
import ru.minetix.app.net.Presence
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.push.Notifier
import ru.minetix.app.secure.SecretStore

/**
 * Диалог: склеивает потоки сообщений, реакций и вложений, держит черновик набора,
 * голосовые, звонки и метит чат прочитанным.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    saved: SavedStateHandle,
    private val chat: ChatDao,
    private val messenger: Messenger,
    private val secrets: SecretStore,
    private val notifier: Notifier,
    private val attachments: Attachments,
    val player: VoicePlayer,
    private val recorder: VoiceRecorder,
    private val calls: CallManager,
    private val api: MinetixApi,
    /** Область приложения: отправки и загрузки доживают до конца, даже если чат закрыли. */
    private val scope: CoroutineScope,
) : ViewModel() {
    /**
     * Handle of the loop that polls the recorder, so stop and cancel can end it.
     */
    private var recJob: Job? = null
    /**
     * Required navigation argument: checkNotNull throws IllegalStateException if it is absent.
     */
    val peerId: String = checkNotNull(saved["peerId"])

    /**
     * Null until the DAO first emits; WhileSubscribed(5000) keeps the upstream alive for 5 s after
     * the last collector leaves.
     */
    val conversation = chat.conversationFlow(peerId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Recomputed whenever any of the three DAO flows emits, and the session account id is read
     * afresh on each run.
     */
    val items = combine(
        chat.messages(peerId, 500), chat.reactions(peerId), chat.attachments(peerId),
    ) { msgs, reactions, atts ->
        val me = secrets.session.value?.accountId
        val byMsg = reactions.groupBy { it.messageId }
        // associateBy keeps one attachment per message; if two share a messageId, the later one
        // wins.
        val attByMsg = atts.associateBy { it.messageId }
        msgs.map {
            val rs = byMsg[it.id].orEmpty()
            // Reactions are tallied per emoji, so two 👍 and one ❤ give {👍=2, ❤=1}. myReaction is
            // the first emoji whose author is the signed-in account.
            MessageItem(
                m = it,
                reactions = rs.groupingBy { r -> r.emoji }.eachCount(),
                myReaction = rs.firstOrNull { r -> r.author == me }?.emoji,
                att = attByMsg[it.id],
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * True while the peer's last typing timestamp is under 6 s old. A stamp at 10 000 ms read at
     * 15 000 ms gives 10 000 > 9 000, so true. A lost "stop" does not keep it on: false follows
     * on its own once the stamp is 6 s old.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val typing = messenger.typing
        .transformLatest {
            val left = (it[peerId] ?: 0L) - (System.currentTimeMillis() - 6000)
            emit(left > 0)
            if (left > 0) { delay(left); emit(false) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val draft = MutableStateFlow("")
    val replyTo = MutableStateFlow<MessageEntity?>(null)
    val presence = MutableStateFlow<Presence?>(null)

    /** Сообщение-оповещение (например, про превышение лимита файла). */
    val notice = MutableStateFlow<String?>(null)

    // ---- голосовое: запись с живым уровнем + превью ----
    val voice = MutableStateFlow<VoiceUi>(VoiceUi.Idle)
    /**
     * Amplitude samples for the waveform. At one sample per 80 ms, the 15-minute limit yields 11
     * 250 samples, which is below the 20 000 cap.
     */
    private val levels = ArrayList<Int>()

    private var presenceJob: Job? = null
    /**
     * Time the last "typing" start was sent. Zero means no start is pending, so no stop is owed.
     */
    private var typingSentAt = 0L
    private var typingStop: Job? = null

    /** Экран открыт: следим за присутствием и сбрасываем оповещение. */
    fun onOpen() {
        // Cancelling first means repeated onOpen calls never leave two presence pollers running.
        presenceJob?.cancel()
        presenceJob = viewModelScope.launch {
            while (true) {
                // A failed request leaves the last known presence in place, and polling repeats
                // every 30 s.
                runCatching { api.presence(peerId) }.onSuccess { presence.value = it }
                delay(30_000)
            }
        }
        messenger.openPeer.value = peerId
        notifier.clear(peerId)
        viewModelScope.launch { runCatching { messenger.refreshProfile(peerId) } }
        viewModelScope.launch { messenger.markChatRead(peerId) }
    }

    fun onClose() {
        presenceJob?.cancel()
        // Cleared only if it still names this peer, so another chat's open state is left alone.
        if (messenger.openPeer.value == peerId) messenger.openPeer.value = null
    }

    /** Прибыли новые сообщения от собеседника — диалог виден: они прочитаны. */
    fun onNewItems() {
        viewModelScope.launch { messenger.markChatRead(peerId) }
    }

    /** Ввод: шлём typing не чаще раза в 5 с, и «стоп» через 4 с тишины. */
    fun onDraft(t: String) {
        draft.value = t
        val now = System.currentTimeMillis()
        // Throttle: a start sent at 0 s is not repeated at 3 s but is sent again at 6 s. Blank
        // text never sends a start.
        if (t.isNotBlank() && now - typingSentAt > 5_000) {
            typingSentAt = now
            viewModelScope.launch { messenger.sendTyping(peerId, true) }
        }
        // Every keystroke restarts the 4 s timer. The stop goes out only if a start went out
        // first.
        typingStop?.cancel()
        typingStop = viewModelScope.launch {
            delay(4_000)
            if (typingSentAt > 0) {
                typingSentAt = 0
                messenger.sendTyping(peerId, false)
            }
        }
    }

    fun send() {
        val t = draft.value.trim()
        if (t.isEmpty()) return
        // Draft and reply target are cleared before the launch so the input empties at once.
        // Cancelling the timer and zeroing typingSentAt skips the pending stop.
        val reply = replyTo.value
        draft.value = ""
        replyTo.value = null
        typingStop?.cancel()
        typingSentAt = 0
        scope.launch { messenger.sendText(peerId, t, reply) }
    }

    fun react(m: MessageEntity, emoji: String, current: String?) {
        // The last flag asks for removal when the tapped emoji equals the current one.
        scope.launch { messenger.sendReaction(peerId, m, emoji, current == emoji) }
    }

    fun retry(m: MessageEntity) {
        scope.launch { messenger.retry(m.id) }
    }

    // ---- вложения (фото и прочие файлы) ----

    /** Отправить выбранный файл. */
    fun sendMedia(uri: Uri) {
        // The caption comes from the draft and is put back there if the send throws.
        val caption = draft.value.trim()
        val reply = replyTo.value
        draft.value = ""
        replyTo.value = null
        scope.launch {
            try {
                messenger.sendAttachment(peerId, uri, caption, reply)
            } catch (e: TooLargeException) {
                // TooLargeException is caught first, so the size message wins over the generic
                // one.
                notice.value = "Файл больше ${e.limitMb} МБ — такой не отправить"
                draft.value = caption // не теряем написанное
            } catch (e: Exception) {
                notice.value = "Не удалось открыть файл"
                draft.value = caption
            }
        }
    }

    /** Скачать принятое вложение по запросу. */
    fun download(m: MessageEntity) {
        scope.launch { messenger.download(m.id) }
    }

    fun viewIntent(attachment: AttachmentEntity): Intent? = attachments.viewIntent(attachment)
    fun shareIntent(attachment: AttachmentEntity): Intent? = attachments.shareIntent(attachment)

    // ---- голосовое: запись с живым уровнем + превью ----

    /** Зажали мик: пошла запись, пока идёт — обновляем уровень и время. */
    fun startRecording() {
        // Recording starts only from Idle. A Preview or a recording already in progress ignores
        // the press.
        if (voice.value != VoiceUi.Idle) return
        // Playback is stopped before the microphone opens.
        player.stop()
        if (!recorder.start()) {
            notice.value = "Микрофон недоступен"
            return
        }
        levels.clear()
        voice.value = VoiceUi.Recording(0, 0f)
        recJob = viewModelScope.launch {
            while (recorder.recording) {
                val amp = recorder.amplitude()
                if (levels.size < 20_000) levels.add(amp) // не копим вечность
                val ms = recorder.elapsedMs()
                // The level is amp/32767 clamped to 0..1, so 16 384 shows about 0.5.
                voice.value = VoiceUi.Recording(ms, (amp / 32767f).coerceIn(0f, 1f))
                // 15 × 60 000 = 900 000 ms. stopRecording cancels this very job, and break exits
                // the loop.
                if (ms >= 15 * 60_000L) { // дотянулись до лимита — останавливаем и показываем превью
                    stopRecording()
                    break
                }
                delay(80)
            }
        }
    }

    /** Отпустили. Короткое касание дальше не идёт. */
    fun stopRecording() {
        // Only a Recording state moves on, so a second release does nothing.
        if (voice.value !is VoiceUi.Recording) return
        recJob?.cancel()
        // A null result sends the state back to Idle with the too-short notice.
        val r = recorder.stop()
        voice.value = if (r == null) {
            notice.value = "Слишком коротко — держите кнопку, пока говорите"
            VoiceUi.Idle
        } else {
            VoiceUi.Preview(r.file, r.durationMs, VoiceRecorder.waveform(levels))
        }
    }

    /** Отмена записи: отправлять нечего. */
    fun cancelRecording() {
        // Unlike stopRecording, no Preview is produced.
        recJob?.cancel()
        recorder.cancel()
        voice.value = VoiceUi.Idle
    }

    /** «Корзина» в превью: файл сразу удаляем — черновики не копятся. */
    fun deleteVoice() {
        (voice.value as? VoiceUi.Preview)?.file?.delete()
        player.stop()
        voice.value = VoiceUi.Idle
    }

    /** «Отправить» с превью. */
    fun sendVoice() {
        // Without a Preview there is nothing to send.
        val p = voice.value as? VoiceUi.Preview ?: return
        player.stop()
        // Leaving Preview before launching means a second tap finds no Preview and returns early.
        voice.value = VoiceUi.Idle
        val reply = replyTo.value
        replyTo.value = null
        scope.launch {
            try {
                messenger.sendVoice(peerId, p.file, p.durationMs, p.wave, reply)
            } catch (e: Throwable) {
                notice.value = "Голосовое не отправлено"
            }
        }
    }

    /**
     * A recorder still open, or an unsent preview file, is discarded when the model is cleared.
     */
    override fun onCleared() {
        recorder.cancel() // уходя из чата — не оставляем открытый микрофон
        (voice.value as? VoiceUi.Preview)?.file?.delete()
    }

    // ---- звонки / блок / жалоба ----

    fun call(video: Boolean): Boolean {
        // Returns false without starting anything while another call is active.
        if (calls.inCall) return false
        player.stop()
        calls.startCall(peerId, video)
        return true
    }

    /** Интент открыть экран идущего звонка — для возврата в окно. */
    fun callScreen() = calls.screenIntent()

    /**
     * The notice reflects the requested state only after messenger.setBlocked returns. Any
     * exception shows the connection notice.
     */
    fun setBlocked(blocked: Boolean) {
        viewModelScope.launch {
            try {
                messenger.setBlocked(peerId, blocked)
                notice.value = if (blocked) "Собеседник заблокирован: он не сможет писать и звонить вам"
                else "Собеседник разблокирован"
            } catch (e: Exception) {
                notice.value = "Не удалось — проверьте связь"
            }
        }
    }

    /**
     * The block runs only after api.report succeeds. Any exception in either step shows the
     * not-sent notice.
     */
    fun report(reason: String, comment: String, alsoBlock: Boolean) {
        viewModelScope.launch {
            try {
                api.report(peerId, reason, comment)
                if (alsoBlock) messenger.setBlocked(peerId, true)
                notice.value = "Жалоба отправлена"
            } catch (e: Exception) {
                notice.value = "Жалоба не отправлена — проверьте связь"
            }
        }
    }

    /** «У меня» — локально; «У всех» — ещё и стираем у собеседника. */
    fun deleteMessage(m: MessageEntity, forBoth: Boolean) {
        // runCatching turns any failure into the notice instead of an exception.
        scope.launch {
            runCatching { messenger.deleteMessage(m, forBoth) }
                .onFailure { notice.value = "Не удалось удалить у собеседника — нет связи" }
        }
    }

}
