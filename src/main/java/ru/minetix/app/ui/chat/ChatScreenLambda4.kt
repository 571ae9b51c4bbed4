/*
 * Builds the chat screen's scaffold as a hand-written composable lambda: the class implements
 * Function2 over a Composer and an Int and keeps every value the screen needs as constructor
 * fields. When invoked, it hands subsets of those fields to three slot objects: top bar, snackbar
 * host and main content. The view model, context, conversation state, title and onSafety go to
 * both top bar and content. Menu, reporting and the call launcher go only to the top bar, while
 * draft, reply, voice, selection, viewers and pickers go only to the content.
 */
package ru.minetix.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import java.io.File
import kotlin.Unit
import kotlin.jvm.functions.Function2
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.MessageEntity

/**
 * Экран-скаффолд чата на прозрачном фоне: топбар, хост снекбара и основное
 * содержимое, каждое вынесено в свою лямбду.
 */
internal class ChatScreenLambda4(
    private val title: String,
    private val conv: State<ConversationEntity?>,
    private val vm: ChatViewModel,
    private val typing: State<Boolean>,
    private val onBack: () -> Unit,
    private val context: Context,
    private val callPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val callVideo: MutableState<Boolean?>,
    private val menu: MutableState<Boolean>,
    private val onSafety: () -> Unit,
    private val reporting: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val items: State<List<MessageItem>>,
    private val haptic: HapticFeedback,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val selected: MutableState<MessageItem?>,
    private val viewing: MutableState<AttachmentEntity?>,
    private val video: MutableState<File?>,
    private val draft: State<String>,
    private val reply: State<MessageEntity?>,
    private val voice: State<VoiceUi?>,
) : Function2<Composer, Int, Unit> {
    /**
     * Each call builds new slot objects from the same stored references. State holders are passed
     * on without reading their values here, so the values are read only inside the slot lambdas.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The transparent container colour lets whatever is drawn behind the scaffold show
        // through. Giving a slot a new value means adding a constructor field here and passing it
        // to that slot's call.
        Scaffold(
            topBar = ChatScreenTopBar(
                    title = title,
                    conv = conv,
                    vm = vm,
                    typing = typing,
                    onBack = onBack,
                    context = context,
                    callPermission = callPermission,
                    callVideo = callVideo,
                    menu = menu,
                    onSafety = onSafety,
                    reporting = reporting
                ),
            snackbarHost = ChatScreenSnackbar(
                    snackbar = snackbar
                ),
            containerColor = Color.Transparent,
            content = ChatScreenContent(
                    onSafety = onSafety,
                    items = items,
                    haptic = haptic,
                    vm = vm,
                    context = context,
                    title = title,
                    pickMedia = pickMedia,
                    pickFile = pickFile,
                    micPermission = micPermission,
                    conv = conv,
                    selected = selected,
                    viewing = viewing,
                    video = video,
                    draft = draft,
                    reply = reply,
                    voice = voice
                )
        )
    }
}
