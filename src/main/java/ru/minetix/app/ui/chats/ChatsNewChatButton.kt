/*
 * Shows the extended floating button for starting a new chat, forwarding the click unchanged to
 * the caller's onNewChat callback.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.minetix.app.ui.home.LocalBottomBarInset

@Composable
fun ChatsNewChatButton(
    onNewChat: () -> Unit,
) {
    // Поднимает кнопку над нижней панелью навигации.
    val inset = LocalBottomBarInset.current
    ExtendedFloatingActionButton(
        text = { Text("Новый чат") },
        icon = { Icon(Icons.Filled.Add, "Новый чат") },
        onClick = onNewChat,
        modifier = Modifier.padding(bottom = inset),
    )
}
