/*
 * Builds the settings screen from one SettingsViewModel, which it only reads and calls into. It
 * collects vm.state, asks the view model to load once, and turns the state into a lazy list:
 * privacy switches, a PIN switch, the device sessions and the blocked accounts. Every user action
 * goes to a view-model method, and the screen shows the result only once new state arrives. The
 * screen keeps just two pieces of local state: whether the PIN dialog is open, and the digits
 * typed into it. Header and SwitchRow are the shared row builders for the sections.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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

@Composable
fun SettingsScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each emitted state recomposes
    // the whole list.
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so load runs when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Uses remember rather than rememberSaveable, so an open dialog is lost on configuration
    // changes.
    var pinDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                title = { Text("Настройки", style = Minetix.type.titleLg) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Copied to a local so the null check can smart-cast; a delegated property like state
            // cannot be smart-cast.
            val message = state.message
            if (message != null) item { Text(message, style = Minetix.type.meta, color = Minetix.colors.muted, modifier = Modifier.padding(Minetix.spacing.s5)) }

            item { Header("Приватность") }
            item {
                // The profile is null until it loads, and `== true` shows null as off. The switch
                // shows only the state, so it flips once the view model publishes a new profile.
                SwitchRow("Доступен для связи", "Включите, чтобы тебя могли найти по номеру. Номер храним только как хэш.", state.profile?.isDiscoverable == true) { vm.setDiscoverable(it) }
            }
            item {
                // Only the named flag is passed, so each switch touches one privacy field.
                SwitchRow("Не сохранять медиа в галерею", "Видео и фото из ответов не полезут в общую галерею телефона.", state.profile?.privacy?.keepMediaOutOfGallery == true) { vm.setPrivacy(keepMediaOutOfGallery = it) }
            }
            item {
                SwitchRow("Не сохранять ответы в истории", "Ответы не остаются в журнале звонков и истории Telegram. Их не подсмотреть.", state.profile?.privacy?.keepRepliesOutOfHistory == true) { vm.setPrivacy(keepRepliesOutOfHistory = it) }
            }
            item {
                SwitchRow("Не подсматривать профиль", "Не рассказывайте собеседнику, что открыли его профиль или пытаетесь ответить.", state.profile?.privacy?.doNotPeekAtProfile == true) { vm.setPrivacy(doNotPeekAtProfile = it) }
            }

            item { Header("Защита аккаунта") }
            // The callback ignores the requested value and only opens the dialog. The switch stays
            // at state.pinOn until the view model reports a change, and it is disabled while
            // clientId is null.
            item {
                SwitchRow(
                    title = "PIN-код при входе",
                    subtitle = if (state.pinOn) "Пин-код задан. Его запросят при регистрации на новом устройстве." else "Без пин-кода вас смогут разлогинить, пройдя валидацию по SMS.",
                    checked = state.pinOn,
                    enabled = state.clientId != null,
                    onCheckedChange = { pinDialog = true },
                )
            }

            item { Header("Устройства") }
            // Rows are keyed by session id so they keep their identity across reloads. LazyColumn
            // throws if two sessions share an id.
            items(state.sessions, key = { it.id }) { s ->
                Row(modifier = Modifier.padding(horizontal = Minetix.spacing.s5, vertical = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(s.name, style = Minetix.type.text)
                        Text(dateTimeRu(s.lastSeen), style = Minetix.type.meta, color = Minetix.colors.muted)
                    }
                    // Only sessions whose kind is exactly "this_device" get no sign-out button.
                    if (s.kind != "this_device") TextButton(onClick = { vm.revokeDevice(s.id) }) { Text("Выйти", color = MaterialTheme.colorScheme.error, style = Minetix.type.text) }
                }
            }

            item { Header("Заблокированные") }
            // The placeholder appears only for an empty list; the items call below then emits
            // nothing.
            if (state.blocked.isEmpty()) item { Text("Пока никто не заблокирован.", style = Minetix.type.meta, color = Minetix.colors.muted, modifier = Modifier.padding(Minetix.spacing.s5)) }
            // Keyed by accountId, which must be unique within the list for the same reason as the
            // sessions.
            items(state.blocked, key = { it.accountId }) { b ->
                Row(modifier = Modifier.padding(horizontal = Minetix.spacing.s5, vertical = 8.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Shows at most the first six characters and always appends an ellipsis, so an
                    // id "abc" shows as "abc…".
                    Text("Аккаунт ${b.accountId.take(6)}…", style = Minetix.type.text, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.unblock(b.accountId) }) { Text("Разблокировать", color = MaterialTheme.colorScheme.primary, style = Minetix.type.text) }
                }
            }

            item { HorizontalDivider(modifier = Modifier.padding(top = 8.dp)) }
            item { Spacer(Modifier.height(Minetix.spacing.s10)) }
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
            confirmButton = { TextButton(onClick = { if (turningOn) vm.setPin(pin) else vm.clearPin(pin); pinDialog = false }, enabled = pin.length >= 4) { Text(if (turningOn) "Включить" else "Выключить") } },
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
        Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp))
    }
}

/**
 * Lays out a title, an optional subtitle and a trailing Switch. The text column takes weight 1f,
 * so it fills the free width and pushes the switch to the right edge. A null subtitle omits that
 * line. A false enabled greys the switch and ignores taps, and the callback receives the switch's
 * proposed new value.
 */
@Composable
private fun SwitchRow(title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted)
        }
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
