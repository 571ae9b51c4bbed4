/*
 * Shows a muted status line for the contact list and chooses its text from the observed book size.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.minetix.core.designsystem.Minetix

internal class BookStatusItem(
    private val bookSize: State<Int>,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading bookSize.value during composition makes the item recompose when the count
        // changes. Exactly 0 selects the empty-book message, and any other value, such as 5,
        // selects the no-matches message.
        val msg = if (bookSize.value == 0) "В телефонной книге нет номеров +7."
        else "Пока никого из ваших контактов нет в ШЁПОТ."
        Text(msg, color = Minetix.colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
