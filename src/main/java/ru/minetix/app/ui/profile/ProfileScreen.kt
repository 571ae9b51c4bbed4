/*
 * Renders the profile editor for a ProfileViewModel: all profile data is read from vm.state, and
 * every edit is passed back through vm.onName, vm.onNickname, vm.setAvatar and vm.save, so the
 * screen keeps no copy of the profile. On entering composition it calls vm.load() once. A picked
 * photo URI from the system media picker goes to vm.setAvatar, and removing the photo goes through
 * the same call with null. The only local state is showQr, which opens a dialog with a QR code
 * built from the last saved nickname.
 */
package ru.minetix.app.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.ui.common.Avatar
import ru.minetix.app.ui.common.ProfileLink
import ru.minetix.core.designsystem.PrimaryButton
import ru.minetix.core.designsystem.Minetix

/** Профиль: фото, имя и никнейм, телефон, сохранение. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(vm: ProfileViewModel, onBack: (() -> Unit)?) {
    // Recomposes on each new state from the view model, and collection stops while the lifecycle
    // is below STARTED.
    val s by vm.state.collectAsStateWithLifecycle()
    // The constant key means load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // Фото профиля: системный пикер
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> if (uri != null) vm.setAvatar(uri) }

    // Kept with plain remember, so the dialog's open flag is lost if the composition is recreated,
    // for example on activity recreation.
    var showQr by remember { mutableStateOf(false) }

    // The back arrow is drawn only when onBack is non-null; with null the top bar has no
    // navigation icon.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Профиль", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp)
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back step by step: a blank name uses the nickname, and if both are blank
                // the Avatar gets "?". For example, name "  " and nickname "ivan" give "ivan".
                val avatarName = s.name.ifBlank { s.nickname }.ifBlank { "?" }
                Avatar(
                    name = avatarName,
                    size = 80,
                    avatar = s.avatar,
                )
                Spacer(Modifier.width(16.dp))
                // Both photo buttons are disabled while avatarBusy is true, so a new pick or
                // removal cannot start before the previous one finishes.
                Column {
                    // Управление фото: пока фото нет — «Добавить фото», потом «Сменить фото»
                    // (открывает системный пикер) и «Удалить фото».
                    TextButton(
                        onClick = {
                            pickMedia.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        enabled = !s.avatarBusy,
                    ) {
                        Text(if (s.avatar == null) "Добавить фото" else "Сменить фото")
                    }
                    // Removal reuses setAvatar with null, so picking and removing share one path
                    // in the view model.
                    if (s.avatar != null) {
                        TextButton(onClick = { vm.setAvatar(null) }, enabled = !s.avatarBusy) {
                            Text("Удалить фото", color = MaterialTheme.colorScheme.error)
                        }
                    }
                    // QR-код собственного профиля: его можно дать собеседнику — тот сканирует
                    // в «Новый чат» → «Сканировать QR». Доступен только после сохранения ника.
                    val saved = s.savedNickname
                    // Checks savedNickname, not the nickname being edited, so the QR button and
                    // its code follow only what has been saved.
                    if (!saved.isNullOrBlank()) {
                        TextButton(onClick = { showQr = true }) { Text("Мой QR-код") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Телефон — read-only, как подпись (не заполняемое поле).
            Text(s.phone, color = Minetix.colors.muted, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(24.dp))
            // Each keystroke goes straight to the view model, and the field shows whatever s.name
            // comes back. Any filtering or rejection therefore happens in onName.
            OutlinedTextField(
                value = s.name,
                onValueChange = vm::onName,
                label = { Text("Имя") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = s.nickname,
                onValueChange = vm::onNickname,
                label = { Text("Никнейм") },
                prefix = { Text("@") },
                supportingText = { Text("По нему вас найдут собеседники") },
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            )
            // Error and message are independent nullable fields, so both lines can appear
            // together, each with its own spacer.
            s.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            s.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(20.dp))
            // The button shows its busy state from s.loading, which the view model controls.
            PrimaryButton("Сохранить", onClick = vm::save, loading = s.loading)
            Spacer(Modifier.height(24.dp))
        }
    }

    if (showQr) {
        // orEmpty gives an empty nick if savedNickname is null while the dialog is open. The
        // dialog can only be opened through the button that needs a non-blank saved nickname.
        val nick = s.savedNickname.orEmpty()
        val link = ProfileLink.forNickname(nick)
        // Растр QR пересоздаётся только при смене ссылки.
        val qr = remember(link) { ProfileLink.qr(link) }
        // Tapping outside the dialog and pressing Close both just clear showQr.
        AlertDialog(
            onDismissRequest = { showQr = false },
            confirmButton = { TextButton(onClick = { showQr = false }) { Text("Закрыть") } },
            title = { Text("@$nick") },
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // asImageBitmap works on an Android Bitmap, so the remembered QR raster is
                    // wrapped for Compose here and drawn at a fixed 240 dp.
                    Image(
                        bitmap = qr.asImageBitmap(),
                        contentDescription = "QR-код профиля",
                        modifier = Modifier.size(240.dp),
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Собеседник сканирует код в «Новый чат» → «Сканировать QR»",
                        color = Minetix.colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}
