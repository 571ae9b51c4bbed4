/*
 * The top of the new-chat list: the search field for a nickname or phone number (IME "Search" or
 * the button runs vm.search), the error or the found profile (a tap opens the chat through
 * vm.open), and the QR scan whose result NewChatScreen turns into a search. NewChatLoadingHint is
 * the line shown while the phone book is matched on the server.
 */
package ru.minetix.app.ui.chats

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import ru.minetix.app.ui.common.Avatar
import ru.minetix.core.designsystem.Minetix

/**
 * The field shows state.query and sends every edit to vm.onQuery. While state.loading is true, the
 * trailing slot shows a 20 dp spinner in place of the "Найти" button, so only the keyboard's
 * Search action can still call vm.search.
 */
@Composable
internal fun NewChatSearchHeader(
    vm: NewChatViewModel,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    state: NewChatState,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        OutlinedTextField(
            value = state.query,
            onValueChange = vm::onQuery,
            label = { Text("Ник или номер телефона") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { vm.search() }),
            trailingIcon = {
                if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else TextButton(onClick = vm::search) { Text("Найти") }
            },
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line, with an 8 dp gap above it, appears only while state.error is non-null.
        state.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        // The handle is the nickname with "@" in front, or the typed query when the profile has no
        // nickname. For example, a search for "89123456789" that finds a profile without a
        // nickname shows "89123456789".
        state.result?.let { p ->
            val handle = p.nickname?.let { "@$it" } ?: state.query
            // Tapping anywhere on the row calls vm.open(onOpen), so the view model decides what is
            // passed to onOpen.
            Row(
                Modifier.fillMaxWidth().clickable { vm.open(onOpen) }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar gets the same handle, and Avatar drops a leading "@" before taking
                // initials, so "@ivan" gives "I".
                Avatar(handle, 44)
                Spacer(Modifier.width(14.dp))
                // Weight 1f gives the handle the remaining width, which keeps "Написать" at the
                // row's end.
                Text(handle, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1)
                Text("Написать", color = MaterialTheme.colorScheme.primary)
            }
        }
        // The scan turns the beep off. The result goes to the caller's launcher callback, not to
        // this composable.
        TextButton(onClick = {
            scanLauncher.launch(ScanOptions().setPrompt("Наведите камеру на QR-код профиля").setBeepEnabled(false))
        }) { Text("Сканировать QR") }
    }
}

/**
 * The hint is stateless: an 18 dp spinner and a muted line with 12 dp between them.
 */
@Composable
internal fun NewChatLoadingHint() {
    Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text("Ищем знакомых из телефонной книги…", color = Minetix.colors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}
