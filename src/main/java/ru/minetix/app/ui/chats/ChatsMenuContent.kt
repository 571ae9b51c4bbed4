/*
 * Supplies the single item of the chats overflow menu. Clicking it flips two MutableState flags
 * shared with ChatsActionsContent, so the confirmation dialog can open after the menu closes.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ChatsMenuContent(
    private val menu: MutableState<Boolean>,
    private val confirm: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Закрывает меню и открывает диалог подтверждения.
        DropdownMenuItem(
            text = ComposableSingletonsChatsScreen.lambda2,
            onClick = {
                menu.value = false
                confirm.value = true
            },
        )
    }
}
