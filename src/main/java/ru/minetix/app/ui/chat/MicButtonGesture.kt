/*
 * Handles one press of the mic button: start runs on the first touch, then the same pointer is
 * tracked until it lifts or vanishes. Cancel runs at most once, when the pointer is dragged far
 * enough left; otherwise stop runs at the end.
 */
package ru.minetix.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Жест кнопки микрофона: нажал — старт, уехал влево — отменить, отпустил — остановить.
 * Сдвиг считаем от точки нажатия, изменения указателя потребляем.
 */
internal suspend fun AwaitPointerEventScope.sheepRecorderGesture(
    cancelPx: Float,
    start: State<() -> Unit>,
    cancel: State<() -> Unit>,
    stop: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    start.value()
    var cancelled = false
    while (true) {
        val change = awaitPointerEvent().changes.find { it.id == down.id } ?: break
        // For example, with a touch at x=200 and cancelPx=100, cancel fires once the pointer moves
        // left of x=100.
        if (!cancelled && change.position.x - down.position.x < -cancelPx) {
            cancelled = true
            cancel.value()
        }
        change.consume()
        if (!change.pressed) break
    }
    if (!cancelled) stop.value()
}
