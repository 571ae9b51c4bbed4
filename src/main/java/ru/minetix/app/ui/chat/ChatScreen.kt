/*
 * Builds the chat screen: the view model's flows are collected into state, and the screen keeps
 * its own holders (menu, report dialog, selected message, image and video viewers, the call that
 * waits for permissions) and the activity-result launchers. A scaffold on the theme's "chat"
 * wallpaper hands subsets of them to three slots: top bar, snackbar host and main content
 * (ChatScreenBody). Menu, reporting and the call launcher go only to the top bar, while draft,
 * reply, voice, selection, viewers and pickers go only to the content. Overlays follow: the
 * long-press sheet, the image viewer, the video player and the report dialog.
 */
package ru.minetix.app.ui.chat

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.withContext
import ru.minetix.app.calls.CallActivity
import ru.minetix.app.data.ThemedBackground
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.title
import ru.minetix.app.media.local
import ru.minetix.app.ui.common.Avatar
import ru.minetix.app.ui.common.BackArrow
import ru.minetix.app.ui.common.shortTime
import ru.minetix.core.designsystem.Minetix

/** Реакции в листе действий над сообщением. */
val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * Экран-скаффолд чата на прозрачном фоне: топбар, хост снекбара и основное
 * содержимое, каждое вынесено в свою лямбду.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: ChatViewModel, onBack: () -> Unit, onSafetyNumber: () -> Unit) {
    // ChatScreenDisposable receives the view model before any state is read, on every composition
    // of this screen.
    ChatScreenDisposable(vm)
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val clipboard = LocalClipboardManager.current
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // screen's lifecycle is below STARTED and resumes with the latest value.
    val conv by vm.conversation.collectAsStateWithLifecycle()
    val items by vm.items.collectAsStateWithLifecycle()
    val typing by vm.typing.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()
    val reply by vm.replyTo.collectAsStateWithLifecycle()
    val voice by vm.voice.collectAsStateWithLifecycle()
    // The fallback name is used while conv is null, and it also feeds the top bar avatar and the
    // body, so they never get a null title.
    val title = conv?.title() ?: "Собеседник"
    // These holders are remembered here and handed down as MutableState rather than values, so the
    // top bar, body and overlays can each set or clear the same flag; the overlays at the end of
    // this function read them.
    val menu = remember { mutableStateOf(false) }
    val reporting = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<MessageItem?>(null) }
    val viewing = remember { mutableStateOf<AttachmentEntity?>(null) }
    // A non-null file here opens VideoPlayerDialog below, and closing the player writes null back.
    val video = remember { mutableStateOf<File?>(null) }
    // Видеофлаг звонка, который ждёт ответа на запрос разрешений.
    val callVideo = remember { mutableStateOf<Boolean?>(null) }
    // The host state is remembered so that a snackbar being shown survives recomposition;
    // showSnackbar on it is called from the notice collector below.
    val snackbar = remember { SnackbarHostState() }

    // Both pickers hand a null uri to no one when the user cancels, and any chosen uri goes to the
    // same vm.sendMedia.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let(vm::sendMedia)
    }
    // OpenDocument is launched by the body with its own MIME filter, and unlike the media picker
    // it can return any file type.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::sendMedia)
    }
    // Разрешили — запись начнётся со следующего нажатия.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) vm.notice.value = "Без доступа к микрофону голосовое не записать"
    }
    // Камера необязательна: без неё видеозвонок идёт без своей картинки.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val v = callVideo.value ?: return@rememberLauncherForActivityResult
        // The pending flag is cleared before the result is judged, so a later permission result
        // with nothing pending hits the return above instead of restarting this call.
        callVideo.value = null
        // Only the microphone result decides. The stored video flag v is passed on unchanged, so a
        // video call still starts if the camera was denied.
        if (res[Manifest.permission.RECORD_AUDIO] == true) startCall(vm, context, v)
        else vm.notice.value = "Без доступа к микрофону звонок невозможен"
    }

    // Разовое оповещение модели — снекбаром; обнуляем сразу, чтобы то же сообщение показалось и
    // в следующий раз.
    LaunchedEffect(Unit) {
        // filterNotNull drops the null written on the next line, so clearing the slot never
        // produces an empty snackbar.
        vm.notice.filterNotNull().collect {
            // The slot is emptied before showSnackbar, because showSnackbar suspends until the
            // snackbar is dismissed or times out and would otherwise keep the old text in the slot
            // all that time.
            vm.notice.value = null
            // Snackbars are shown one at a time, because this collector does not take the next
            // notice until the current showSnackbar returns.
            snackbar.showSnackbar(it)
        }
    }
    // Новое входящее, пока чат на экране, — прочитано (и после возврата в приложение).
    val newest = items?.firstOrNull()?.m
    // Keying on the id means the effect reruns only when a different item becomes first. For
    // example, sending a message makes an outgoing item first, and outgoing == true skips
    // onNewItems. A null newest also skips it, because null == false is false.
    LaunchedEffect(newest?.id) {
        if (newest?.outgoing == false) vm.onNewItems()
    }

    // The chat wallpaper is drawn for the "chat" screen over the theme's chatBackground colour,
    // and the whole scaffold is nested inside it.
    ThemedBackground(screen = "chat", base = Minetix.colors.chatBackground, alpha = 0.6f) {
        // The transparent container colour lets whatever is drawn behind the scaffold show
        // through.
        Scaffold(
            topBar = {
                ChatScreenTopBar(
                    title = title,
                    conv = conv,
                    vm = vm,
                    typing = typing,
                    onBack = onBack,
                    context = context,
                    callPermission = callPermission,
                    callVideo = callVideo,
                    menu = menu,
                    onSafety = onSafetyNumber,
                    reporting = reporting
                )
            },
            snackbarHost = {
                SnackbarHost(
                    hostState = snackbar
                )
            },
            containerColor = Color.Transparent,
            content = { padding ->
                ChatScreenBody(
                    padding = padding,
                    onSafety = onSafetyNumber,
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
            },
        )
    }

    // Лист действий над сообщением по долгому нажатию.
    selected.value?.let { item ->
        ModalBottomSheet(onDismissRequest = { selected.value = null }) {
            // The sheet gets the selected holder itself, which lets it clear the selection, and
            // with it the sheet, after an action.
            ChatSheetContent(vm, item, clipboard, selected, context)
        }
    }
    // The overlays are composed after the scaffold. Each one is shown while its holder is set, and
    // each onClose resets that holder, which removes the overlay on the next composition.
    viewing.value?.let { att -> ImageViewer(att, vm, context, onClose = { viewing.value = null }) }
    // The player is keyed by the File in the holder, and a different file replaces the current one
    // without a close in between.
    video.value?.let { file -> VideoPlayerDialog(file, onClose = { video.value = null }) }
    // ReportDialog keeps its own remembered fields, and they start fresh each time reporting turns
    // true again.
    if (reporting.value) ReportDialog(vm, onClose = { reporting.value = false })
}

/** Топбар: назад, аватар и имя, «печатает…» или присутствие, звонки и меню ⋮. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatScreenTopBar(
    title: String,
    conv: ConversationEntity?,
    vm: ChatViewModel,
    typing: Boolean,
    onBack: () -> Unit,
    context: Context,
    callPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    callVideo: MutableState<Boolean?>,
    menu: MutableState<Boolean>,
    onSafety: () -> Unit,
    reporting: MutableState<Boolean>,
) {
    // Presence is collected inside the top bar rather than in ChatScreen, so presence updates
    // recompose only this bar.
    val presence by vm.presence.collectAsStateWithLifecycle()
    // The blocked flag is stored as an integer. Only 1 counts as blocked, and a null conversation
    // counts as not blocked.
    val blocked = conv?.blocked == 1
    // Без разрешений звонок ждёт в callVideo, пока пользователь ответит на запрос.
    val call = { video: Boolean ->
        if (CallActivity.hasCallPermissions(context, video)) startCall(vm, context, video)
        else {
            // The flag is stored before the request is launched, so the callPermission result
            // callback finds which kind of call to start.
            callVideo.value = video
            callPermission.launch(CallActivity.permissionsFor(video))
        }
    }
    TopAppBar(
        navigationIcon = { IconButton(onClick = onBack) { BackArrow() } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(title, size = 38, avatar = conv?.avatar)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val online = presence?.online == true
                    // lastSeenAt is parsed as an ISO-8601 instant. A malformed value becomes null
                    // through runCatching and hides the "last seen" text instead of throwing.
                    val seen = presence?.lastSeenAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                    // The branches are checked in order: typing wins over online, and online wins
                    // over last seen. A peer who is online and typing shows "печатает…", and with
                    // no presence at all there is no status.
                    val status = when {
                        typing -> "печатает…"
                        online -> "в сети"
                        seen != null -> "был(а) в сети ${shortTime(seen)}"
                        else -> null
                    }
                    // With no status the column holds only the name, so the bar keeps one line of
                    // text.
                    if (status != null) {
                        Text(
                            status, style = MaterialTheme.typography.labelMedium,
                            color = if (typing || online) MaterialTheme.colorScheme.primary else Minetix.colors.muted,
                        )
                    }
                }
            }
        },
        actions = {
            // Заблокированному не звоним.
            if (!blocked) {
                // The video button passes true and the audio button passes false to the same call
                // lambda, which checks permissions for that kind before starting.
                IconButton(onClick = { call(false) }) { Icon(Icons.Filled.Call, "Аудиозвонок") }
                IconButton(onClick = { call(true) }) { Icon(Icons.Filled.Videocam, "Видеозвонок") }
            }
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.MoreVert, "Ещё") }
            DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                DropdownMenuItem(text = { Text("Номер безопасности") }, onClick = {
                    menu.value = false
                    onSafety()
                })
                // The label and the action both read the same blocked snapshot, so the item always
                // offers the opposite of the current state.
                DropdownMenuItem(text = { Text(if (blocked) "Разблокировать" else "Заблокировать") }, onClick = {
                    menu.value = false
                    vm.setBlocked(!blocked)
                })
                DropdownMenuItem(text = { Text("Пожаловаться") }, onClick = {
                    menu.value = false
                    reporting.value = true
                })
            }
        },
    )
}

/** Звонок и его окно; если уже идёт другой, окно просто возвращает к нему. */
private fun startCall(vm: ChatViewModel, context: Context, video: Boolean) {
    // The call is started on the view model first, and only then is the activity from
    // vm.callScreen() opened.
    vm.call(video)
    context.startActivity(vm.callScreen())
}

/** Открывает [intent] другого приложения; нет файла или приложения — оповещение в чате. */
fun openIntent(vm: ChatViewModel, context: Context, intent: Intent?) {
    // A null intent, for example a null result from vm.viewIntent, becomes a chat notice instead
    // of a startActivity call.
    if (intent == null) {
        vm.notice.value = "Файл недоступен"
        return
    }
    try {
        // Only ActivityNotFoundException is caught here; any other exception from startActivity
        // propagates to the caller.
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        vm.notice.value = "Нет приложения, чтобы открыть файл"
    }
}

/** Фото на весь экран; «Открыть в…» отдаёт файл другому приложению. */
@Composable
private fun ImageViewer(att: AttachmentEntity, vm: ChatViewModel, context: Context, onClose: () -> Unit) {
    // Декодирование блокирует — не на главном потоке.
    val bitmap by produceState<ImageBitmap?>(null, att.localPath) {
        // produceState is keyed on att.localPath, so a new path restarts the load. If local(att)
        // is null the bitmap stays null, and the viewer shows only the black backdrop and its
        // buttons.
        value = local(att)?.let { withContext(Dispatchers.IO) { loadFileBitmap(it.path, 2048) } }
    }
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            bitmap?.let {
                Image(it, contentDescription = att.fileName ?: "Фото", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
            // statusBarsPadding keeps the buttons below the status bar, because the black box
            // fills the whole window.
            Row(Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { openIntent(vm, context, vm.viewIntent(att)) }) { Text("Открыть в…", color = Color.White) }
                IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, contentDescription = "Закрыть", tint = Color.White) }
            }
        }
    }
}

/** Жалоба на собеседника: причина, комментарий и по желанию блокировка. */
@Composable
private fun ReportDialog(vm: ChatViewModel, onClose: () -> Unit) {
    // Each pair holds the code that is sent to vm.report and the label that is shown; only the
    // code is stored in reason.
    val reasons = listOf("spam" to "Спам", "abuse" to "Оскорбления или угрозы", "fraud" to "Мошенничество", "other" to "Другое")
    // The dialog opens with the first code, "spam", already selected, and with blocking checked.
    var reason by remember { mutableStateOf(reasons[0].first) }
    var comment by remember { mutableStateOf("") }
    var block by remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Пожаловаться") },
        text = {
            Column {
                reasons.forEach { (code, label) ->
                    Row(Modifier.fillMaxWidth().clickable { reason = code }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = reason == code, onClick = { reason = code })
                        Text(label)
                    }
                }
                // The comment is sent trimmed, so a comment of spaces only is sent as an empty
                // string.
                OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("Комментарий") })
                // The whole row is clickable and toggles block, just as the checkbox does.
                Row(Modifier.fillMaxWidth().clickable { block = !block }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = block, onCheckedChange = { block = it })
                    Text("Заблокировать собеседника")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                vm.report(reason, comment.trim(), block)
                onClose()
            }) { Text("Отправить") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    )
}
