/*
 * Calls vm.onOpen when this composable enters composition and vm.onClose when it leaves; the Unit
 * key prevents restarts on recomposition.
 */
package ru.minetix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Открытие чата при входе на экран и закрытие при уходе с него. */
@Composable
fun ChatScreenDisposable(vm: ChatViewModel) {
    DisposableEffect(Unit) {
        vm.onOpen()
        onDispose { vm.onClose() }
    }
}
