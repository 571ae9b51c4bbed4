/*
 * Reads MinetixColors from the LocalMinetixColors composition local on each composable access.
 */
package ru.minetix.core.designsystem

import androidx.compose.runtime.Composable

/** Доступ к расширяемым токенам, которых нет ни у Material3, ни у платформы. */
object Minetix {
    val colors: MinetixColors
        @Composable
        get() = LocalMinetixColors.current
}
