/*
 * Shows the conversation list area that fills a scaffold's content slot. It reads the list from
 * the State it was given and shows either a centred empty-state message or a lazy list of rows.
 * Row callbacks are passed in: a tap goes to onOpenChat, and a long press writes the conversation
 * into the shared deleting state for code outside this function to act on.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.ui.home.LocalBottomBarInset
import ru.minetix.core.designsystem.MinetixMark
import ru.minetix.core.designsystem.Minetix

@Composable
internal fun ChatsScreenBody(
    listState: State<List<ConversationEntity>>,
    onOpenChat: (String) -> Unit,
    deleting: MutableState<ConversationEntity?>,
    padding: PaddingValues,
) {
    // Reading listState.value during composition subscribes this call to it, so a new list
    // recomposes and picks the branch again.
    val conversations = listState.value
    // An empty list shows guidance text instead of an empty LazyColumn.
    if (conversations.isEmpty()) {
        // The scaffold padding is applied before centring, so the message is centred in the
        // space the bars leave.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                MinetixMark(72.dp)
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "Пока нет переписок",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Нажмите «Новый чат» и найдите собеседника по нику или номеру телефона. " +
                        "Сообщения шифруются на телефоне — сервер их не читает.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Minetix.colors.muted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    } else {
        val bottomBarInset = LocalBottomBarInset.current
        // The bottom contentPadding is the bar inset plus 72.dp. For example, an inset of
        // 56.dp gives 128.dp. Because this padding is inside the scrolling area, the last rows
        // can scroll up past it instead of ending under overlapping bars.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(
                bottom = bottomBarInset + 72.dp,
            ),
        ) {
            // Keying by peerId keeps each row's item state with its conversation when the list
            // reorders. Duplicate peerIds make LazyColumn throw. A long press only stores conv
            // in deleting, and this function never reads it back.
            items(conversations, key = { it.peerId }) { conv ->
                ChatsListItem(
                    conv = conv,
                    onOpenChat = onOpenChat,
                    onLongPress = { deleting.value = conv },
                )
            }
        }
    }
}
