/*
 * Renders the typing-indicator switch and passes each toggle to the view model.
 */
package ru.minetix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun SettingsTypingRow(
    vm: SettingsViewModel,
    state: State<SettingsState>,
) {
    val value = state.value.typing
    // Passes null for the subtitle, so this row has no explanatory text.
    SwitchRow("Показывать «печатает…»", null, value) { b -> vm.setTyping(b) }
}
