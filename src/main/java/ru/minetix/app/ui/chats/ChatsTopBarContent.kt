/*
 * Assembles the chats top app bar from ChatsTitleContent and ChatsActionsContent. The title gets
 * the link state and the actions get the menu and confirm states, so whoever constructs this
 * object owns all three.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.minetix.app.chat.LinkState

class ChatsTopBarContent(
    private val link: State<LinkState>,
    private val menu: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TopAppBar(
            title = ChatsTitleContent(link = link),
            actions = ChatsActionsContent(
                menu = menu,
                confirm = confirm,
            ),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.85f),
            ),
        )
    }
}
