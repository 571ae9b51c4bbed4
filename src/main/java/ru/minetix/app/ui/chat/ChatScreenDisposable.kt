/*
 * Calls vm.onClose when this composable leaves composition; the Unit key prevents restarts on
 * recomposition.
 */
package ru.minetix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Закрытие чата при уходе с экрана. */
@Composable
fun ChatScreenDisposable(vm: ChatViewModel) {
    DisposableEffect(Unit) {
        onDispose { vm.onClose() }
    }
}
