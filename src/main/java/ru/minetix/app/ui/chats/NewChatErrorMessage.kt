/*
 * Shows an error message as a lazy list item in the theme's error color.
 */
package ru.minetix.app.ui.chats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NewChatErrorMessage(
    error: String,
) {
    Text(
        error,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyMedium,
    )
}
