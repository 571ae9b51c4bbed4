/*
 * Draws one tappable contact row for the new-chat list: an avatar, the name, then a muted line with
 * nickname and phone. Tapping a row runs an OpenContactAction built from the view model, that
 * contact and the open callback.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.minetix.app.contacts.MinetixContact
import ru.minetix.app.data.PhoneNumber
import ru.minetix.app.ui.common.Avatar
import ru.minetix.core.designsystem.Minetix

// Row for a single contact in the new-chat list.
@Composable
fun NewChatContactRow(
  c: MinetixContact,
  vm: NewChatViewModel,
  onOpen: (String) -> Unit,
) {
  // Keyed on vm, the contact and onOpen so recomposition reuses the same click action until one
  // of them changes.
  val onClick = remember(vm, c, onOpen) { OpenContactAction(vm, c, onOpen) }
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(c.name, 44)
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f)) {
      Text(c.name, style = MaterialTheme.typography.titleMedium, maxLines = 1)
      // With a nickname the line reads "@nick · " followed by PhoneNumber.pretty of e164;
      // without one it shows only that phone text.
      Text(
        c.nickname?.let { "@$it · ${PhoneNumber.pretty(c.e164)}" }
          ?: PhoneNumber.pretty(c.e164),
        color = Minetix.colors.muted,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
