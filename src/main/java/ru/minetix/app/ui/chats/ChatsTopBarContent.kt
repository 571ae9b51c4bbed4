/*
 * Assembles the chats top app bar from ChatsTitleContent and ChatsActionsContent. The title gets
 * the link state and the actions get the menu and confirm states, so the caller owns all three.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.minetix.app.chat.LinkState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsTopBarContent(
    link: State<LinkState>,
    menu: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    TopAppBar(
        title = { ChatsTitleContent(link = link) },
        actions = {
            ChatsActionsContent(
                menu = menu,
                confirm = confirm,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.85f),
        ),
    )
}
