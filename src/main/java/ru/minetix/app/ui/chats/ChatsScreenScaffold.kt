/*
 * Builds the chats screen on a Material3 Scaffold. The top bar gets the link state and the two
 * boolean flags, the floating button gets the new-chat callback, and the body gets the list, the
 * open callback and the deleting state. It only passes these holders along and never reads
 * or writes them itself.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import ru.minetix.app.chat.LinkState
import ru.minetix.app.db.ConversationEntity

@Composable
internal fun ChatsScreenScaffold(
    link: State<LinkState>,
    menu: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
    onNewChat: () -> Unit,
    list: State<List<ConversationEntity>>,
    onOpenChat: (String) -> Unit,
    deleting: MutableState<ConversationEntity?>,
) {
    Scaffold(
        containerColor = Color.Transparent,
        topBar = { ChatsTopBarContent(link, menu, confirm) },
        floatingActionButton = { ChatsNewChatButton(onNewChat) },
        content = { padding ->
            ChatsScreenBody(list, onOpenChat, deleting, padding)
        },
    )
}
