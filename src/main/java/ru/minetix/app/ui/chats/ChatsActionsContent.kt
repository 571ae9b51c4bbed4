/*
 * Builds the top bar actions: an icon button that sets the menu flag, and a DropdownMenu whose
 * expanded state reads that same flag.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatsActionsContent(
    menu: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    IconButton(
        onClick = { menu.value = true },
    ) { Icon(Icons.Filled.MoreVert, "Ещё") }
    // Dismissing by tapping outside clears only menu and leaves confirm untouched. Both states
    // are passed into ChatsMenuContent so that its item can close this menu.
    DropdownMenu(
        expanded = menu.value,
        onDismissRequest = { menu.value = false },
    ) {
        ChatsMenuContent(
            menu = menu,
            confirm = confirm,
        )
    }
}
