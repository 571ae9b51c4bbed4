/*
 * Shows an error message as a lazy list item in the theme's error color. It is a composable
 * function value, so it can be handed straight to a lazy list.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ErrorTextItem(
    private val error: String,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            error,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
