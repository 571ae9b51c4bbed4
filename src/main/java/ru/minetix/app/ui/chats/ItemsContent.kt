/*
 * Renders one conversation of a lazy list by looking up the ConversationEntity at the given index
 * and wrapping its ConversationRow in SwipeToDelete. Swiping stores that item in the shared
 * deleting state, so any code reading the same MutableState sees which conversation to remove.
 * Tapping calls onOpenChat with the item's peerId. Both callbacks are cached in the composer and
 * rebuilt only when their inputs change. The paired startReplaceGroup and endReplaceGroup calls
 * must run in the same order on every call so remembered values are read back from the right
 * slots.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd
import ru.minetix.app.db.ConversationEntity

class ItemsContent(
    private val items: List<ConversationEntity>,
    private val deleting: MutableState<ConversationEntity?>,
    private val onOpenChat: (String) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        var `$changed`: Int = `$changed`
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // The composer is asked about the scope only when the caller has not already set those
        // bits; index is handled the same way below.
        if (`$changed` and 6 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        if (`$changed` and 48 == 0) {
            `$changed` = `$changed` or if (`$composer`.changed(index)) 32 else 16
        }
        // The whole body is skipped only when the masked flags equal 146 and the composer allows
        // skipping; for example 146 passes, while 147 gives 147 after masking and does not.
        if (`$changed` and 147 == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                `$changed`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }
        // Throws IndexOutOfBoundsException when index is outside items.
        val item = items[index]
        `$composer`.startReplaceGroup(1046694345)
        sourceInformation(`$composer`, "C*208@9950L16,208@9968L47,208@9925L90:ChatsScreen.kt#jvgycs")
        `$composer`.startReplaceGroup(449407056)
        sourceInformation(`$composer`, "CC(remember):ChatsScreen.kt#9igjgp")
        // Remembered delete callback, recreated when the item instance changes
        val itemChanged = `$composer`.changedInstance(item)
        var onDelete = `$composer`.rememberedValue()
        // Composer.Empty means nothing has been remembered yet; either case builds a lambda
        // capturing the current item, so a swipe never marks an older item.
        if (itemChanged || onDelete === Composer.Empty) {
            onDelete = { deleting.value = item }
            `$composer`.updateRememberedValue(onDelete)
        }
        `$composer`.endReplaceGroup()
        val content: (Composer, Int) -> Unit = { composer, changed ->
            sourceInformation(composer, "C208@9989L24,208@9970L43:ChatsScreen.kt#jvgycs")
            if (changed and 3 == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        74671925,
                        changed,
                        -1,
                        "ru.minetix.app.ui.chats.ChatsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatsScreen.kt:208)"
                    )
                }
                composer.startReplaceGroup(1673785143)
                sourceInformation(composer, "CC(remember):ChatsScreen.kt#9igjgp")
                // Remembered click callback, recreated when the callback or the item changes
                val invalid = composer.changed(onOpenChat) or composer.changedInstance(item)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = { onOpenChat(item.peerId) }
                    composer.updateRememberedValue(onClick)
                }
                composer.endReplaceGroup()
                // The cast is needed because rememberedValue returns Any?.
                ConversationRow(item, onClick as () -> Unit, composer, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
        SwipeToDelete(
            onDelete as () -> Unit,
            rememberComposableLambda(74671925, true, content, `$composer`, 54),
            `$composer`,
            48
        )
        // Closes the group opened before the delete callback was remembered.
        `$composer`.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
