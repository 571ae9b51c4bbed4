/*
 * Renders the registration PIN switch, whose taps open a dialog instead of changing the setting.
 */
package ru.minetix.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun SettingsPinRow(
    state: State<SettingsState>,
    pinDialog: MutableState<Boolean>,
) {
    // The switch position always comes from pinOn in state, so a tap leaves it unchanged until
    // that state is updated.
    val value = state.value.pinOn
    val loaded = state.value.loaded
    // Either toggle direction opens the PIN dialog.
    val onChange: (Boolean) -> Unit = remember { { pinDialog.value = true } }
    SwitchRow(
        "PIN регистрации",
        "Без PIN никто не зарегистрирует ваш номер на другом телефоне",
        value,
        loaded,
        onChange
    )
}
