/*
 * Builds the chats screen on a Material3 Scaffold. The top bar gets the link state and the two
 * boolean flags, the floating button gets the new-chat callback, and the body gets the list, the
 * open callback and the deleting state. The class only passes these holders along and never reads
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

internal class ChatsScreenScaffold(
    private val link: State<LinkState>,
    private val menu: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
    private val onNewChat: () -> Unit,
    private val list: State<List<ConversationEntity>>,
    private val onOpenChat: (String) -> Unit,
    private val deleting: MutableState<ConversationEntity?>,
) {

    @Composable
    operator fun invoke() {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = { ChatsTopBar(link, menu, confirm) },
            floatingActionButton = { ChatsFab(onNewChat) },
            content = { padding ->
                ChatsScreenBody(list, onOpenChat, deleting)(padding)
            },
        )
    }
}
