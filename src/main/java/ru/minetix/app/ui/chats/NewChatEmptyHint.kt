/*
 * Shows a muted status line for the contact list and chooses its text from the observed book size.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.minetix.core.designsystem.Minetix

@Composable
internal fun NewChatEmptyHint(
    bookSize: Int,
) {
    // Exactly 0 selects the empty-book message, and any other value, such as 5, selects the
    // no-matches message.
    val msg = if (bookSize == 0) "В телефонной книге нет номеров +7."
    else "Пока никого из ваших контактов нет в ШЁПОТ."
    Text(msg, color = Minetix.colors.muted, style = MaterialTheme.typography.bodyMedium)
}
