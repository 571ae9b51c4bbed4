/*
 * Adds one list row per login session, showing a device label and the last sign-in time. Rows
 * other than the current session get a button that passes that session to
 * SettingsViewModel.revoke through a SettingsRevokeAction. The server gives times in UTC; they are shown in the phone's zone.
 */
package ru.minetix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import ru.minetix.app.net.SessionInfo
import ru.minetix.core.designsystem.Minetix

/**
 * Each session id becomes its row's Compose key, so ids in items must be unique or the lazy list
 * throws.
 */
internal fun LazyListScope.sessionsSection(items: List<SessionInfo>, vm: SettingsViewModel) {
  items(
    items = items,
    key = { it.id },
    itemContent = { info ->
      Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Column(
          Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start
        ) {
          // The current session always shows the fixed label; others show userAgent, or the
          // deviceId text when userAgent is null.
          Text(
            text = if (info.current) "Этот телефон" else info.userAgent ?: "Устройство ${info.deviceId}",
            style = MaterialTheme.typography.bodyLarge
          )
          // Expects an ISO-8601 instant, turned to local time: "YYYY-MM-DDThh:mm:ss" is cut to 16
          // characters, giving "YYYY-MM-DD hh:mm". Text that is no instant shows as it came.
          val at = runCatching { Instant.parse(info.lastUsedAt).atZone(ZoneId.systemDefault()).toLocalDateTime().toString() }
            .getOrDefault(info.lastUsedAt)
          Text(
            text = "Последний вход: ${at.take(16).replace('T', ' ')}",
            color = Minetix.colors.muted,
            style = MaterialTheme.typography.bodySmall
          )
        }
        // The current session cannot be ended from here
        if (!info.current) {
          // The click passes the whole SessionInfo, not just its id.
          TextButton(onClick = SettingsRevokeAction(vm, info)) { Text("Выйти") }
        }
      }
    }
  )
}
