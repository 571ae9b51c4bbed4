/*
 * The call log: one row per call from CallsViewModel.rows with the peer's avatar and name, the
 * direction and result (a missed call in red), audio or video, the time and the talk length. A tap
 * opens the chat with that peer; calling back from here goes through the chat.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.db.CallResult
import ru.minetix.app.ui.common.Avatar
import ru.minetix.app.ui.common.BackArrow
import ru.minetix.app.ui.common.shortTime
import ru.minetix.core.designsystem.Minetix

/** «Звонки»: журнал звонков; тап — в чат с собеседником. Стрелка «назад» — только при [onBack]. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CallsScreen(vm: CallsViewModel, onBack: (() -> Unit)?, onOpenChat: (String) -> Unit) {
    // rows comes from the view model as a state flow, so the log redraws whenever the list it
    // holds changes.
    val rows by vm.rows.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Звонки", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { if (onBack != null) IconButton(onClick = onBack) { BackArrow() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
    ) { padding ->
        if (rows.isEmpty()) {
            // The empty state is centred in the scaffold's padded area.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Звонков пока нет", color = Minetix.colors.muted)
            }
            // Returning from the Scaffold content lambda here skips the LazyColumn below when
            // there are no rows.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by call id, so an update that inserts a new call at the top keeps
            // each existing row tied to its own call. A tap opens the chat by the call's peerId.
            items(rows, key = { it.call.id }) { row -> CallLogRow(row) { onOpenChat(row.call.peerId) } }
        }
    }
}

@Composable
private fun CallLogRow(row: CallRow, onClick: () -> Unit) {
    val call = row.call
    // The red colouring of the icon and title depends only on a MISSED result, whatever the
    // direction of the call.
    val missed = call.result == CallResult.MISSED
    // Исходящий — стрелка «от себя», пропущенный — красная, прочие входящие — «к себе».
    val icon = when {
        // Direction is checked before the missed case, so an outgoing call with a MISSED result
        // still gets the outgoing arrow, but it is tinted red and its title is red.
        call.outgoing -> Icons.AutoMirrored.Filled.CallMade
        missed -> Icons.AutoMirrored.Filled.CallMissed
        else -> Icons.AutoMirrored.Filled.CallReceived
    }
    val tint = if (missed) MaterialTheme.colorScheme.error else Minetix.colors.muted
    // Any result other than the five listed falls to the direction label, so such a call reads as
    // a plain incoming or outgoing call.
    val outcome = when (call.result) {
        CallResult.MISSED -> "Пропущенный"
        CallResult.DECLINED -> "Отклонён"
        CallResult.CANCELLED -> "Отменён"
        CallResult.FAILED -> "Не удался"
        CallResult.BUSY -> "Занято"
        else -> if (call.outgoing) "Исходящий" else "Входящий"
    }
    // The length is shown as minutes and zero-padded seconds, with minutes not capped at 59. For
    // example, 125 seconds gives " · 2:05" and 3725 gives " · 62:05". A zero or negative length
    // adds nothing.
    val length = if (call.durationSec > 0) " · %d:%02d".format(call.durationSec / 60, call.durationSec % 60) else ""
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The avatar is drawn from the row title alone, with no avatar image passed.
        Avatar(row.title, size = 48)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes all width left over, which pushes the time and call-type
        // column to the right edge.
        Column(Modifier.weight(1f)) {
            Text(row.title, style = MaterialTheme.typography.titleSmall,
                color = if (missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(outcome + length, style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The start time goes through the shared shortTime formatter.
            Text(shortTime(call.startedAt), style = MaterialTheme.typography.bodySmall, color = Minetix.colors.muted)
            // The trailing icon shows whether the call was video or audio, with a matching content
            // description.
            Icon(if (call.video) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = if (call.video) "Видео" else "Аудио",
                tint = Minetix.colors.muted, modifier = Modifier.size(18.dp))
        }
    }
}
