/*
 * Shows the extended floating button for starting a new chat, forwarding the click unchanged to
 * the caller's onNewChat callback.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.minetix.app.ui.home.LocalBottomBarInset

class ChatsNewChatButton(
    private val onNewChat: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Поднимает кнопку над нижней панелью навигации.
        val inset = LocalBottomBarInset.current
        ExtendedFloatingActionButton(
            text = ComposableSingletonsChatsScreen.lambda3,
            icon = ComposableSingletonsChatsScreen.lambda4,
            onClick = onNewChat,
            modifier = Modifier.padding(bottom = inset),
        )
    }
}
