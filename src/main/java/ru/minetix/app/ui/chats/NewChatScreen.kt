/*
 * Compose screen for starting a one-to-one chat. It collects the view model's flows, registers
 * launchers for the contacts permission and QR scanning, and asks the view model to refresh once
 * on entry. The lazy list always shows the search header first and the footer last. Between them
 * it shows either a permission prompt or the contact-sync states followed by the matched contacts.
 */
package ru.minetix.app.ui.chats

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import ru.minetix.app.ui.common.BackArrow
import ru.minetix.app.ui.common.ProfileLink

/** Старт нового 1-к-1 чата: универсальный поиск + сканирование QR + контакты телефона. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(vm: NewChatViewModel, onBack: () -> Unit, onOpen: (String) -> Unit) {
    // These flows are collected only while the lifecycle is at least STARTED, so the values shown
    // can lag behind the view model while the screen is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val found by vm.found.collectAsStateWithLifecycle()
    val bookSize by vm.bookSize.collectAsStateWithLifecycle()
    val hasContacts by vm.hasContacts.collectAsStateWithLifecycle()
    val syncing by vm.syncing.collectAsStateWithLifecycle()
    val syncError by vm.syncError.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // The launcher yields whether the permission was granted, and that boolean is passed straight
    // to the view model.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.onPermission(it)
    }
    // Сканер QR: ссылка на профиль разбирается в @ник и сразу идёт в поиск, иначе запрос очищается.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val handle = result.contents?.let { ProfileLink.parse(it) }
        // A cancelled scan returns null contents and leaves the query untouched. A scan whose text
        // is not a profile link clears the query instead.
        if (handle != null) {
            vm.onQuery("@$handle")
            // The query is set before searching so that the search runs on the scanned handle.
            vm.search()
        } else if (result.contents != null) {
            vm.onQuery("")
        }
    }

    // The Unit key runs this refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новый чат") },
                navigationIcon = { IconButton(onClick = onBack) { BackArrow() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).imePadding(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
        ) {
            // Поиск и действия доступны всегда — разрешение нужно только для автонайма контактов.
            item { NewChatSearchHeader(vm, scanLauncher, state, onOpen) }

            if (!hasContacts) {
                item { NewChatPermissionPrompt(permLauncher) }
            } else {
                // The loading hint shows only while nothing has been found, so rows already found
                // stay visible during a resync.
                if (syncing && found.isEmpty()) {
                    item { NewChatLoadingHint() }
                }
                syncError?.let { item { NewChatErrorMessage(it) } }
                // The empty hint needs a finished sync without an error. Otherwise it would show
                // during loading or next to the error message.
                if (!syncing && found.isEmpty() && syncError == null) {
                    item { NewChatEmptyHint(bookSize) }
                }
                // Keying by accountId keeps row state attached to its contact. LazyColumn throws
                // if two hits share an accountId.
                items(found, key = { it.accountId }) { hit ->
                    NewChatContactRow(hit, vm, onOpen)
                }
            }
            item { NewChatFooter(context) }
        }
    }
}
