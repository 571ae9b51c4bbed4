/*
 * Renders the read-receipts switch from the shared settings state and passes toggles to the view
 * model.
 */
package ru.minetix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun SettingsReadReceiptsRow(
    vm: SettingsViewModel,
    state: State<SettingsState>,
) {
    val value = state.value.readReceipts
    // Unlike the discoverability row, no loaded flag is passed. The trailing lambda is also
    // rebuilt on every composition.
    SwitchRow(
        "Отметки «прочитано»",
        "Выключите — собеседники не увидят ✓✓ синими",
        value,
    ) { b -> vm.setReadReceipts(b) }
}
