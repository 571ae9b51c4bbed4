/*
 * Renders the chat list and its confirm dialogs from the state flows of ChatsViewModel.
 * Screen-local remembered flags decide which of the overflow menu, the delete dialog and the
 * logout dialog is showing. Rows never delete anything themselves: a swipe only stores the
 * conversation in confirmDelete, and the dialog that follows calls vm.deleteChat. Logout likewise
 * goes through a confirm dialog, and navigation to onLoggedOut happens only inside the callback
 * handed to vm.logout.
 * The scaffold, top bar, title, menu, floating button and list body are the Chats* composables
 * beside this file; a long press on a row stores the conversation as a swipe does.
 */
package ru.minetix.app.ui.chats

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.data.ThemedBackground
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.title
import ru.minetix.app.ui.common.Avatar
import ru.minetix.app.ui.common.shortTime
import ru.minetix.core.designsystem.Minetix

/**
 * Список чатов: меню ⋮ с выходом из аккаунта (с подтверждением); тап по строке открывает
 * чат, свайп строки влево или долгое нажатие — удаление с подтверждением.
 * onOpenMyProfile, onOpenCall и onOpenSettings — переходы на вкладки HomeScreen.
 */
@Composable
fun ChatsScreen(
    viewModel: ChatsViewModel,
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onOpenMyProfile: () -> Unit,
    onLoggedOut: () -> Unit,
    onOpenCall: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val vm = viewModel
    // Lifecycle-aware collection stops reading these flows while the screen is below STARTED and
    // picks up the latest values when it returns. The list and the link go on as State to the
    // scaffold pieces, which read them where they are shown.
    val conversations = vm.conversations.collectAsStateWithLifecycle()
    val link = vm.link.collectAsStateWithLifecycle()
    val loggingOut by vm.loggingOut.collectAsStateWithLifecycle()
    // These flags survive recomposition but not configuration changes, because remember is used
    // rather than rememberSaveable, so an open menu or dialog is dropped on rotation.
    val showMenu = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Null means no delete dialog. A non-null value both opens the dialog and supplies the title
    // and peerId that its buttons act on.
    val confirmDelete = remember { mutableStateOf<ConversationEntity?>(null) }

    // The assignment in the effect below shows that vm.notice is writable from the screen, so the
    // screen and the view model share it.
    val notice by vm.notice.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Разовое уведомление от модели — тостом; после показа обнуляем.
    LaunchedEffect(notice) {
        // Clearing to null matters because a state flow does not re-emit an equal value. Without
        // the reset, the same message posted twice would toast only once. The null change restarts
        // the effect, but it then does nothing.
        notice?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show(); vm.notice.value = null }
    }

    // Запрос POST_NOTIFICATIONS (Android 13+) при входе на этот экран.
    // No-op на API < 33 и при уже выданном разрешении.
    val askNotif = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Keyed on Unit, this check runs once each time the screen enters composition, not on every
    // recomposition. The empty launcher callback means the user's answer is not acted on here.
    LaunchedEffect(Unit) {
        // The version test comes first, so the permission is only checked and requested on API 33
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Фон экрана — обои темы «chat».
    val chatBg = MaterialTheme.colorScheme.background
    ThemedBackground(screen = "chat", base = chatBg, alpha = 0.6f) {
        // The scaffold's transparent container lets the ThemedBackground painted around it show
        // through.
        ChatsScreenScaffold(link, showMenu, confirmLogout, onNewChat, conversations, onOpenChat, confirmDelete)
    }

    // Диалог удаления чата: «у обоих» или «только у себя».
    confirmDelete.value?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text("Удалить чат с ${c.title()}?") },
            text = {
                Text("«У обоих» удалит чат и у собеседника — ему уйдёт сообщение через сервер. «Только у себя» — полностью локально.")
            },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Both delete buttons pass the same peerId and differ only in forBoth. Each
                    // one clears confirmDelete right after calling deleteChat, without waiting for
                    // the result.
                    TextButton(onClick = {
                        vm.deleteChat(c.peerId, forBoth = true); confirmDelete.value = null
                    }) { Text("У обоих", color = MaterialTheme.colorScheme.primary) }
                    TextButton(onClick = {
                        vm.deleteChat(c.peerId, forBoth = false); confirmDelete.value = null
                    }) { Text("Только у себя", color = MaterialTheme.colorScheme.primary) }
                    // Cancel and outside-tap dismissal only clear the pending conversation. The
                    // view model is never called.
                    TextButton(onClick = { confirmDelete.value = null }) {
                        Text("Отмена", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
        )
    }

    // Диалог выхода — подтверждение перед действием.
    if (confirmLogout.value) {
        // The dialog stays open until vm.logout invokes its callback, and the button is disabled
        // while loggingOut is true, so repeated taps cannot start a second logout. Tapping outside
        // or Cancel still closes it at any time.
        AlertDialog(
            onDismissRequest = { confirmLogout.value = false },
            title = { Text("Выйти из чатов?") },
            text = { Text("Сессия завершится на этом устройстве, а чаты и ключи будут удалены с телефона.") },
            confirmButton = {
                TextButton(onClick = {
                    vm.logout { confirmLogout.value = false; onLoggedOut() }
                }, enabled = !loggingOut) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout.value = false }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Строка списка: ConversationRow в SwipeToDelete. Свайп и долгое нажатие зовут onLongPress
 * (он кладёт чат в диалог удаления), тап открывает чат по peerId.
 */
@Composable
internal fun ChatsListItem(conv: ConversationEntity, onOpenChat: (String) -> Unit, onLongPress: () -> Unit) {
    // Remembered click callback, recreated when the callback or the item changes
    val onClick = remember(onOpenChat, conv) { { onOpenChat(conv.peerId) } }
    SwipeToDelete(onLongPress) {
        ConversationRow(conv, onClick, onLongPress)
    }
}

/** Строка чата: аватар, имя, последнее сообщение, время и счётчик непрочитанных. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(c: ConversationEntity, onClick: () -> Unit, onLongClick: () -> Unit) {
    // The whole row, padding included, is the click target, because combinedClickable comes before
    // padding in the modifier chain.
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.title(), size = 52, avatar = c.avatar)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column whatever width the avatar and spacer leave, so long
        // titles ellipsize instead of pushing the time off screen.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    c.title(), Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The time text has no weight, so it keeps its natural width and the title takes
                // the rest of the line.
                Text(shortTime(c.lastAt), color = Minetix.colors.muted,
                    style = MaterialTheme.typography.labelMedium)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null lastText shows the placeholder "Новый чат" in place of a preview line.
                Text(
                    c.lastText ?: "Новый чат", Modifier.weight(1f),
                    color = Minetix.colors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only for a positive count. Zero or a negative value shows no
                // badge at all.
                if (c.unread > 0) {
                    Box(
                        Modifier.padding(start = 8.dp).size(22.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts are capped for the 22 dp circle. For example, 7 shows "7", 99
                        // shows "99", and 150 shows "99+".
                        Text(
                            if (c.unread > 99) "99+" else c.unread.toString(),
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Свайп строки чата влево → onDelete (подтверждение показывает вызывающий). Строка всегда
 * возвращается на место: confirmValueChange возвращает false, и SwipeToDismissBox
 * анимирует её обратно сам. Свайп вправо отключён.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeToDelete(
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The row settles into a swipe only past 35% of its width. For example, on a 400 px wide row
    // the drag must pass 140 px before confirmValueChange is asked about EndToStart.
    val state = rememberSwipeToDismissBoxState(
        positionalThreshold = { total -> total * 0.35f },
        confirmValueChange = { value ->
            // EndToStart = свайп влево → удаление (запрос подтверждения); возврат — false,
            // строка отпружинивает на место (SwipeToDismissBox анимирует обратно сам).
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            false
        },
    )
    // Swiping right is disabled below, so only EndToStart can reach confirmValueChange as a swipe
    // target.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label sits at the End edge, which is the side uncovered when the row slides
                // left. Its red is a fixed colour that does not follow the theme.
                Text(
                    "Удалить чат  →", modifier = Modifier.padding(horizontal = 16.dp),
                    color = Color(0xFFE53935), style = MaterialTheme.typography.labelLarge, maxLines = 1,
                )
            }
        },
        enableDismissFromStartToEnd = false,
    ) {
        // The nearly opaque backing hides the delete label behind a resting row while letting a
        // little of the themed wallpaper show through.
        Box(Modifier.background(MaterialTheme.colorScheme.background.copy(alpha = 0.92f))) {
            content()
        }
    }
}
