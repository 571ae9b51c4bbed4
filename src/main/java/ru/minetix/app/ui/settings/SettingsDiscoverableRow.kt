/*
 * Renders the discoverability switch from the shared settings state and sends each toggle to the
 * view model.
 */
package ru.minetix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * List item with the "discoverable by phone number" switch.
 */
@Composable
internal fun SettingsDiscoverableRow(
    vm: SettingsViewModel,
    state: State<SettingsState>,
) {
    // Reading state.value during composition subscribes this row, so it recomposes whenever
    // the settings state changes.
    val value = state.value.discoverable
    val loaded = state.value.loaded
    // Keyed on vm, remember reuses one lambda across recompositions and rebuilds it only for a
    // different view model.
    val onChange: (Boolean) -> Unit = remember(vm) { { b -> vm.setDiscoverable(b) } }
    SwitchRow(
        "Находить меня по номеру",
        "Иначе найти можно только по нику или QR-коду",
        value,
        loaded,
        onChange
    )
}
