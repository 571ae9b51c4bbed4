/*
 * Builds the body of a chat screen: an optional warning strip, the message list, and then either a
 * blocked notice or the message composer. All state is hoisted. The caller passes in the
 * conversation, the items, the draft, the reply and the voice UI state, plus three MutableState
 * holders. Taps in the list only write to those holders, so showing the selected item, image or
 * video is up to whoever reads them. Composer events go either to ChatViewModel methods or to the
 * activity-result launchers passed in.
 */
package ru.minetix.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.MessageEntity
import ru.minetix.core.designsystem.Minetix

/**
 * A null conv is allowed: then neither the warning strip nor the blocked notice appears, and the
 * composer is shown. Null items mean the list has not loaded yet.
 */
@Composable internal fun ChatScreenBody(
    padding: PaddingValues, title: String, conv: ConversationEntity?,
    items: List<MessageItem>?, draft: String, reply: MessageEntity?,
    voice: VoiceUi,
    vm: ChatViewModel, context: Context,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    haptic: HapticFeedback, onSafety: () -> Unit,
    selected: MutableState<MessageItem?>,
    viewing: MutableState<AttachmentEntity?>,
    video: MutableState<File?>,
) {
        // imePadding lifts the whole column above the soft keyboard. The list's weight(1f) then
        // lets it take whatever height the strip and the bottom bar leave.
        Column(
            Modifier.fillMaxSize().padding(padding).imePadding(),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Баннер о смене ключа собеседника; тап ведёт к проверке безопасности.
            if (conv?.identityChanged == 1) {
                // The strip appears only when identityChanged equals exactly 1. Its background is
                // the warning colour at 18% alpha, and it spans the full width.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onSafety),
                    color = Minetix.colors.warning.copy(alpha = 0.18f),
                ) {
                    Text(
                        "Ключ безопасности собеседника изменился — нажмите, чтобы проверить",
                        Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // reverseLayout: первый элемент списка прижат к нижнему краю.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 8.dp),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The hint item has no key and only stands in when the loaded list has no messages,
                // so it does not flash while a chat opens. With reverseLayout it sits at the
                // bottom, next to the composer.
                if (items?.isEmpty() == true) item { EmptyThreadHint() }
                val shown = items.orEmpty()
                // Keying by message id keeps each row's state and the scroll position when
                // messages are inserted or reordered. Ids must be unique within items, because
                // LazyColumn rejects duplicate keys.
                items(count = shown.size, key = { shown[it].m.id }) { index ->
                    ChatMessageItem(
                        item = shown[index],
                        context = context,
                        vm = vm,
                        haptic = haptic,
                        onShowVideo = { file -> video.value = file },
                        onShowImage = { att -> viewing.value = att },
                        onAction = { item -> selected.value = item },
                    )
                }
            }

            // Заблокированный чат: вместо поля ввода — плашка.
        // The check uses the same == 1 rule as identityChanged. A null conversation or any other
        // value falls through to the composer.
        if (conv?.blocked == 1) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                ) { BlockedNotice(vm) }
            } else {
                ChatComposer(
                    draft = draft, reply = reply, title = title,
                    onDraftChange = vm::onDraft, onSend = vm::send,
                    onCancelReply = { vm.replyTo.value = null },
                    onPickMedia = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                    onPickFile = { pickFile.launch(arrayOf("*/*")) },
                    voice = voice,
                    player = vm.player,
                    onMicDown = {
                        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        if (granted) { haptic.performHapticFeedback(HapticFeedbackType.LongPress); vm.startRecording() }
                        else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    onMicUp = vm::stopRecording, onMicCancel = vm::cancelRecording,
                    onSendVoice = vm::sendVoice, onCancelReview = vm::deleteVoice,
                )
            }
        }
}

/** Подсказка в пустом чате. */
@Composable
internal fun EmptyThreadHint() {
    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(
            "Сообщений пока нет. Напишите первое — прочитать его сможет только собеседник.",
            color = Minetix.colors.muted, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Плашка вместо поля ввода в заблокированном чате. */
@Composable
internal fun BlockedNotice(vm: ChatViewModel) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Вы заблокировали собеседника", Modifier.weight(1f), color = Minetix.colors.muted)
        TextButton(onClick = { vm.setBlocked(false) }) { Text("Разблокировать") }
    }
}
