/*
 * Shows the turn-on label when turningOn is true, otherwise the turn-off label.
 */
package ru.minetix.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun TurningLabel(turningOn: Boolean) {
    Text(if (turningOn) "Включить" else "Выключить")
}
