/*
 * One message in the chat list: a bubble with the quoted message, the attachment (photo or video
 * preview, voice note, or file row, each with its transfer state), the text, and the time with the
 * delivery tick of an outgoing message; under it the reaction chips. A tap on an attachment
 * downloads it when there is no local file and opens it otherwise; a failed tick resends; a long
 * press hands the item to the action sheet.
 */
package ru.minetix.app.ui.chat

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentKind
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.MessageStatus
import ru.minetix.app.media.local
import ru.minetix.core.designsystem.Minetix

private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

/** Сообщение: пузырь (мой — справа) и реакции под ним. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    item: MessageItem,
    context: Context,
    vm: ChatViewModel,
    haptic: HapticFeedback,
    onShowVideo: (File) -> Unit,
    onShowImage: (AttachmentEntity) -> Unit,
    onAction: (MessageItem) -> Unit,
) {
    val m = item.m
    val colors = Minetix.colors
    val fore = if (m.outgoing) colors.bubbleOutText else colors.bubbleInText
    val meta = if (m.outgoing) colors.bubbleOutMeta else colors.muted
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.outgoing) Alignment.End else Alignment.Start) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (m.outgoing) colors.bubbleOut else colors.bubbleIn)
                .combinedClickable(onClick = {}, onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAction(item)
                })
                .padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // Цитата: на что это ответ.
            val quote = m.quoteText
            if (quote != null) {
                Row(Modifier.padding(bottom = 4.dp).height(IntrinsicSize.Min)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(fore.copy(alpha = 0.6f)))
                    Column(Modifier.padding(start = 6.dp)) {
                        Text(if (m.quoteOutgoing == true) "Вы" else "Собеседник", color = fore, style = MaterialTheme.typography.labelMedium)
                        Text(quote, color = meta, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            item.att?.let { att -> Attachment(att, m, context, vm, fore, meta, onShowVideo, onShowImage) }
            if (m.text.isNotEmpty()) Text(m.text, color = fore, style = MaterialTheme.typography.bodyLarge)
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    Instant.ofEpochMilli(m.sentAt).atZone(ZoneId.systemDefault()).format(HHMM),
                    color = meta, style = MaterialTheme.typography.labelSmall,
                )
                if (m.outgoing) StatusTick(m.status, meta, onRetry = { vm.retry(m) })
            }
        }
        // Реакции: моя подсвечена; тап по моей снимает её, по чужой — ставит такую же.
        if (item.reactions.isNotEmpty()) {
            Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                item.reactions.forEach { (emoji, n) ->
                    Text(
                        if (n > 1) "$emoji $n" else emoji,
                        Modifier
                            .background(
                                if (item.myReaction == emoji) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(12.dp),
                            )
                            .clickable { vm.react(m, emoji, item.myReaction) }
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/** Галочки исходящего (MessageStatus); ошибка — тап отправляет заново. */
@Composable
private fun StatusTick(status: Int, color: Color, onRetry: () -> Unit) {
    val (icon, label) = when (status) {
        MessageStatus.SENDING -> Icons.Filled.Schedule to "Отправляется"
        MessageStatus.SENT -> Icons.Filled.Done to "Отправлено"
        MessageStatus.DELIVERED -> Icons.Filled.DoneAll to "Доставлено"
        MessageStatus.READ -> Icons.Filled.DoneAll to "Прочитано"
        MessageStatus.FAILED -> Icons.Filled.ErrorOutline to "Не отправлено — повторить"
        else -> return
    }
    val tint = when (status) {
        MessageStatus.READ -> Minetix.colors.readTick
        MessageStatus.FAILED -> MaterialTheme.colorScheme.error
        else -> color
    }
    val tap = if (status == MessageStatus.FAILED) Modifier.clickable(onClick = onRetry) else Modifier
    Icon(icon, contentDescription = label, modifier = Modifier.padding(start = 4.dp).size(16.dp).then(tap), tint = tint)
}

/** Вложение по виду (AttachmentKind): превью фото и видео, голосовое или строка файла. */
@Composable
private fun Attachment(
    att: AttachmentEntity, m: MessageEntity, context: Context, vm: ChatViewModel,
    fore: Color, meta: Color,
    onShowVideo: (File) -> Unit, onShowImage: (AttachmentEntity) -> Unit,
) {
    val file = local(att)
    when (att.kind) {
        AttachmentKind.VOICE -> VoiceBubble(att, mine = m.outgoing, player = vm.player, onTapMissing = { vm.download(m) })
        AttachmentKind.IMAGE, AttachmentKind.VIDEO -> {
            val thumb = remember(att.thumbnail) {
                att.thumbnail?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()?.asImageBitmap() }
            }
            // Скачанное фото — в полном качестве (декодирование блокирует — не на главном потоке).
            val full by produceState<ImageBitmap?>(null, file?.path) {
                if (att.kind == AttachmentKind.IMAGE) value = file?.let { withContext(Dispatchers.IO) { loadFileBitmap(it.path, 720) } }
            }
            val ratio = if (att.width > 0 && att.height > 0) (att.width.toFloat() / att.height).coerceIn(0.5f, 2f) else 4f / 3
            Box(
                Modifier
                    .padding(bottom = 4.dp)
                    .width(240.dp)
                    .aspectRatio(ratio)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.2f))
                    .clickable {
                        when {
                            file == null -> vm.download(m)
                            att.kind == AttachmentKind.VIDEO -> onShowVideo(file)
                            else -> onShowImage(att)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                (full ?: thumb)?.let { Image(it, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
                if (file == null || att.kind == AttachmentKind.VIDEO || att.state == AttachmentState.UPLOADING) {
                    Box(Modifier.size(44.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.Center) {
                        TransferBadge(att, file, Color.White) {
                            Icon(Icons.Rounded.PlayArrow, contentDescription = "Смотреть", tint = Color.White)
                        }
                    }
                }
            }
        }
        else -> Row(
            Modifier
                .widthIn(min = 200.dp)
                .clickable { if (file != null) openIntent(vm, context, vm.viewIntent(att)) else vm.download(m) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(40.dp).background(fore.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                TransferBadge(att, file, fore) { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = fore) }
            }
            Spacer(Modifier.width(8.dp))
            Column {
                Text(att.fileName ?: "Файл", color = fore, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(sizeText(att.size), color = meta, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Передача вложения: кольцо прогресса, повтор, порча или «скачать»; иначе — [idle]. */
@Composable
private fun TransferBadge(att: AttachmentEntity, file: File?, color: Color, idle: @Composable () -> Unit) {
    when {
        att.state == AttachmentState.UPLOADING || att.state == AttachmentState.DOWNLOADING -> CircularProgressIndicator(
            progress = { att.progress / 100f },
            modifier = Modifier.size(30.dp),
            color = color,
            strokeWidth = 3.dp,
        )
        file == null && att.state == AttachmentState.FAILED -> Icon(Icons.Rounded.Refresh, contentDescription = "Повторить", tint = color)
        file == null && att.state == AttachmentState.CORRUPT -> Icon(Icons.Filled.BrokenImage, contentDescription = "Файл повреждён", tint = color)
        file == null -> Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Скачать", tint = color)
        else -> idle()
    }
}

/** Размер файла: «812 Б», «45 КБ», «3.4 МБ» (знак дроби — по локали). */
private fun sizeText(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f МБ".format(bytes / 1048576.0)
    bytes >= 1024 -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}
