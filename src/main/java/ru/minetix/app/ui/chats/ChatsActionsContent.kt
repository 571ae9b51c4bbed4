/*
 * Builds the top bar actions: an icon button that sets the menu flag, and a DropdownMenu whose
 * expanded state reads that same flag.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChatsActionsContent(
    private val menu: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        IconButton(
            onClick = { menu.value = true },
            content = ComposableSingletonsChatsScreen.lambda1,
        )
        // Dismissing by tapping outside clears only menu and leaves confirm untouched. Both states
        // are passed into ChatsMenuContent so that its item can close this menu.
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = { menu.value = false },
            content = ChatsMenuContent(
                menu = menu,
                confirm = confirm,
            ),
        )
    }
}
