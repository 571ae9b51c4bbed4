/*
 * Builds the settings screen from one SettingsViewModel, which it only reads and calls into. It
 * collects vm.state, asks the view model to load once, and turns the state into a lazy list:
 * privacy switches, a PIN switch, the device sessions and the blocked accounts. Every user action
 * goes to a view-model method, and the screen shows the result only once new state arrives. The
 * screen keeps just two pieces of local state: whether the PIN dialog is open, and the digits
 * typed into it. Header and SwitchRow are the shared row builders for the sections.
 * The rows are the Settings* composables beside this file (read receipts and typing sit with the
 * privacy switches); they read the collected State themselves.
 */
package ru.minetix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.core.designsystem.Minetix

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SettingsViewModel, onBack: (() -> Unit)?) {
    // Collection pauses while the lifecycle is below STARTED, and each emitted state recomposes
    // the rows that read it; the rows take the State itself.
    val settings = vm.state.collectAsStateWithLifecycle()
    val state by settings
    // Keyed on Unit, so load runs when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Uses remember rather than rememberSaveable, so an open dialog is lost on configuration
    // changes.
    val pinDialogState = remember { mutableStateOf(false) }
    var pinDialog by pinDialogState

    Scaffold(
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                title = { Text("Настройки", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { SettingsBackButton(onBack) },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Copied to a local so the null check can smart-cast; a delegated property like state
            // cannot be smart-cast.
            val message = state.statusMsg
            if (message != null) item { Text(message, style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted, modifier = Modifier.padding(20.dp)) }

            item { Header("Приватность") }
            item { SettingsDiscoverableRow(vm, settings) }
            item { SettingsShowLastSeenRow(vm, settings) }
            item { SettingsReadReceiptsRow(vm, settings) }
            item { SettingsTypingRow(vm, settings) }

            item { Header("Защита аккаунта") }
            item { SettingsPinRow(settings, pinDialogState) }

            item { Header("Устройства") }
            sessionsSection(state.sessions, vm)

            item { Header("Заблокированные") }
            // The placeholder appears only for an empty list; the items call below then emits
            // nothing.
            if (state.blocked.isEmpty()) item { Text("Пока никто не заблокирован.", style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted, modifier = Modifier.padding(20.dp)) }
            // Keyed by accountId, which must be unique within the list, as session ids are.
            items(state.blocked, key = { it.accountId }) { b -> BlockedUserItem(b, vm) }

            item { HorizontalDivider(modifier = Modifier.padding(top = 8.dp)) }
            item { Spacer(Modifier.height(40.dp)) }
        }
    }

    // The dialog is composed after the Scaffold, so it sits on top of the list.
    if (pinDialog) {
        // Remembered inside the if, so the typed PIN is dropped whenever the dialog closes and
        // starts empty on each opening.
        var pin by remember { mutableStateOf("") }
        // Read on every recomposition, so if pinOn changes while the dialog is open, its mode and
        // button switch with it.
        val turningOn = !state.pinOn
        // Confirm is enabled only from four digits. It calls setPin or clearPin and closes the
        // dialog at once, without waiting for the call's outcome.
        AlertDialog(
            onDismissRequest = { pinDialog = false },
            title = { Text(if (turningOn) "Новый PIN регистрации" else "Выключить PIN") },
            text = {
                Column {
                    Text(if (turningOn) "От 4 цифр. Его спросят, если ваш номер попытаются зарегистрировать на другом телефоне. Забудете — войти по SMS без PIN получится, только когда аккаунт 7 дней не используется." else "Введите текущий PIN.", style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted)
                    Spacer(Modifier.height(12.dp))
                    // Non-digits are dropped and the result is capped at 12, so pasting "12a34"
                    // yields "1234".
                    OutlinedTextField(value = pin, onValueChange = { pin = it.filter { c -> c.isDigit() }.take(12) }, label = { Text("PIN") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
                }
            },
            confirmButton = { TextButton(onClick = { if (turningOn) vm.setPin(pin) else vm.clearPin(pin); pinDialog = false }, enabled = pin.length >= 4) { TurningLabel(turningOn) } },
            dismissButton = { TextButton(onClick = { pinDialog = false }) { Text("Отмена") } },
        )
    }
}

/**
 * Draws a divider followed by a coloured section title, so each section starts with a separating
 * line.
 */
@Composable
private fun Header(title: String) {
    Column {
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
        SettingsSectionTitle(title)
    }
}

/**
 * Lays out a title, an optional subtitle and a trailing Switch. The text column takes weight 1f,
 * so it fills the free width and pushes the switch to the right edge. A null subtitle omits that
 * line. A false enabled greys the switch and ignores taps, and the callback receives the switch's
 * proposed new value.
 */
@Composable
internal fun SwitchRow(title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
