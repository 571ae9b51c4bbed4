/*
 * The message composer under the chat list: a reply strip, then by voice state either the text row
 * (photo or video, file, the text field, and send or the hold-to-record mic), the live recording
 * row with the still-held mic, or the preview of a recorded note with its send button. The mic
 * keeps one place in the composition from Idle to Recording, so the press that started the
 * recording still ends it.
 */
package ru.minetix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.media.VoicePlayer
import ru.minetix.core.designsystem.Minetix

/** Поле ввода: ответ, текст и вложения, запись и превью голосового. */
@Composable
internal fun ChatComposer(
    draft: String, reply: MessageEntity?, title: String,
    onDraftChange: (String) -> Unit, onSend: () -> Unit, onCancelReply: () -> Unit,
    onPickMedia: () -> Unit, onPickFile: () -> Unit,
    voice: VoiceUi, player: VoicePlayer,
    onMicDown: () -> Unit, onMicUp: () -> Unit, onMicCancel: () -> Unit,
    onSendVoice: () -> Unit, onCancelReview: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)) {
        // Ответ: на что отвечаем, крестик — передумали.
        if (reply != null) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(3.dp).height(36.dp).background(MaterialTheme.colorScheme.primary))
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (reply.outgoing) "Вы" else title, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge, maxLines = 1,
                    )
                    Text(
                        reply.text.ifBlank { "Вложение" }, color = Minetix.colors.muted,
                        style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = onCancelReply) { Icon(Icons.Rounded.Close, contentDescription = "Не отвечать") }
            }
        }
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (voice is VoiceUi.Preview) {
                VoicePreviewRow(voice, player, onDelete = onCancelReview, modifier = Modifier.weight(1f))
                IconButton(onClick = onSendVoice) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить голосовое", tint = MaterialTheme.colorScheme.primary)
                }
            } else {
                if (voice is VoiceUi.Recording) {
                    RecordingRow(voice, Modifier.weight(1f))
                } else {
                    IconButton(onClick = onPickMedia) { Icon(Icons.Filled.Image, contentDescription = "Фото или видео") }
                    IconButton(onClick = onPickFile) { Icon(Icons.Filled.AttachFile, contentDescription = "Файл") }
                    TextField(
                        value = draft, onValueChange = onDraftChange,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Сообщение") },
                        maxLines = 5,
                        shape = RoundedCornerShape(24.dp),
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                    Spacer(Modifier.width(6.dp))
                }
                if (voice is VoiceUi.Idle && draft.isNotBlank()) {
                    IconButton(onClick = onSend) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить", tint = MaterialTheme.colorScheme.primary)
                    }
                } else {
                    MicButton(onStart = onMicDown, onStop = onMicUp, onCancel = onMicCancel) {
                        MicGlyph(MaterialTheme.colorScheme.onPrimary)
                    }
                }
            }
        }
    }
}
