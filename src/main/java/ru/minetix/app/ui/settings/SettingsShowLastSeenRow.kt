/*
 * Renders the last-seen visibility switch from the shared settings state and forwards each toggle
 * to the view model.
 */
package ru.minetix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun SettingsShowLastSeenRow(
    vm: SettingsViewModel,
    state: State<SettingsState>,
) {
    // Reading state.value here makes the row recompose on every settings state change.
    val value = state.value.showLastSeen
    val loaded = state.value.loaded
    // Keyed on vm, so the same callback instance survives recomposition unless the view model
    // changes.
    val onChange: (Boolean) -> Unit = remember(vm) { { b -> vm.setShowLastSeen(b) } }
    SwitchRow(
        "Показывать, когда я в сети",
        "Выключите — и вы тоже не будете видеть это у других",
        value,
        loaded,
        onChange
    )
}
