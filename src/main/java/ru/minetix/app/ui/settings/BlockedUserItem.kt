/*
 * Renders one row of the blocked-users list. The user's label takes the free width, and an unblock
 * button hands the user to the settings view model.
 */
package ru.minetix.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.minetix.app.net.BlockedUser

@Composable
internal fun BlockedUserItem(
    u: BlockedUser,
    vm: SettingsViewModel,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A nickname is shown with an @ prefix, so a nickname of anna becomes @anna. A null
        // nickname falls back to a generic user label. Weight 1f pushes the button to the row's
        // end.
        Text(
            text = u.nickname?.let { "@$it" } ?: "Пользователь",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The row keeps no state of its own; the click just passes this BlockedUser to the view
        // model.
        TextButton(onClick = SettingsUnblockAction(vm, u)) { Text("Разблокировать") }
    }
}
