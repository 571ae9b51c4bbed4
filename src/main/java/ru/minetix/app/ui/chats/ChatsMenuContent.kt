/*
 * Supplies the single item of the chats overflow menu. Clicking it flips two MutableState flags
 * shared with ChatsActionsContent, so the confirmation dialog can open after the menu closes.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatsMenuContent(
    menu: MutableState<Boolean>,
    confirm: MutableState<Boolean>,
) {
    // Закрывает меню и открывает диалог подтверждения.
    DropdownMenuItem(
        text = { Text("Выйти") },
        onClick = {
            // The menu is closed before the confirm flag is raised, so the
            // dropdown and the dialog are never both open.
            menu.value = false
            confirm.value = true
        },
    )
}
