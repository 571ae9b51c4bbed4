/*
 * Builds the bottom-sheet content for one selected message: a row of quick reactions, then reply,
 * copy, two delete actions and share. Each action hands work to ChatViewModel, the clipboard or an
 * intent, and then sets selected to null so no message stays selected.
 */
package ru.minetix.app.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ru.minetix.app.media.local

/** Контент bottom sheet действий над выбранным сообщением. */
@Composable
fun ColumnScope.ChatSheetContent(
    vm: ChatViewModel,
    item: MessageItem,
    clipboard: ClipboardManager,
    selected: MutableState<MessageItem?>,
    context: Context,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // One 48dp circular target per entry in QUICK_REACTIONS; the emoji matching item.myReaction
        // gets a primaryContainer background to show the current reaction.
        QUICK_REACTIONS.forEach { emoji ->
            val active = item.myReaction == emoji
            Box(
                Modifier
                    .size(48.dp)
                    .background(
                        if (active) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        CircleShape,
                    )
                    .clickable {
                        // item.myReaction goes along with the tapped emoji, so react receives both
                        // the current and the new reaction.
                        vm.react(item.m, emoji, item.myReaction)
                        selected.value = null
                    }
                    .semantics { contentDescription = "Реакция $emoji" },
                contentAlignment = Alignment.Center,
            ) { Text(emoji, style = MaterialTheme.typography.headlineSmall) }
        }
    }
    HorizontalDivider(Modifier.padding(vertical = 8.dp))

    // Reply only stores the message in vm.replyTo; nothing is sent here.
    TextButton(onClick = { vm.replyTo.value = item.m; selected.value = null }, modifier = Modifier.fillMaxWidth()) { Text("Ответить") }
    // Copy appears only when the text has a non-whitespace character, so a message with empty or
    // blank text gets no Copy button.
    if (item.m.text.isNotBlank()) {
        TextButton(onClick = {
            clipboard.setText(AnnotatedString(item.m.text))
            selected.value = null
        }, modifier = Modifier.fillMaxWidth()) { Text("Скопировать") }
    }
    // The boolean selects the delete scope: false here for "delete for me", true on the next line
    // for "delete for everyone".
    TextButton(onClick = { vm.deleteMessage(item.m, false); selected.value = null }, modifier = Modifier.fillMaxWidth()) { Text("Удалить у меня") }
    TextButton(onClick = { vm.deleteMessage(item.m, true); selected.value = null }, modifier = Modifier.fillMaxWidth()) { Text("Удалить у всех") }
    // Share appears only when the message has an attachment and local returns non-null for it.
    val att = item.att?.takeIf { local(it) != null }
    if (att != null) {
        // selected is cleared before the intent built by vm.shareIntent is opened.
        TextButton(onClick = {
            selected.value = null
            openIntent(vm, context, vm.shareIntent(att))
        }, modifier = Modifier.fillMaxWidth()) { Text("Поделиться") }
    }
    Spacer(Modifier.height(24.dp))
}
