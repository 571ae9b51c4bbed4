/*
 * Renders a card inside the new-chat list that explains how contact matching works and asks for
 * access to contacts. Pressing the button hands READ_CONTACTS to the launcher supplied by the
 * caller. The grant result is delivered to that launcher's callback, not to this card.
 */
package ru.minetix.app.ui.chats

import android.Manifest

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.minetix.core.designsystem.PrimaryButton
import ru.minetix.core.designsystem.Minetix

/**
 * The launcher must already be registered by the caller. This item only requests READ_CONTACTS and
 * never reads any contacts itself.
 */
@Composable
internal fun NewChatPermissionPrompt(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Найти друзей из телефонной книги",
                style = MaterialTheme.typography.titleSmall,
            )
            // Spacers of 6 dp and 12 dp separate the title, the explanation and the button
            // inside the column, which has 16 dp of padding.
            Spacer(Modifier.height(6.dp))
            Text(
                "Номера из книги отправляются на сервер только для сверки и не сохраняются. Имена остаются на телефоне.",
                style = MaterialTheme.typography.bodySmall,
                color = Minetix.colors.muted,
            )
            Spacer(Modifier.height(12.dp))
            PrimaryButton(
                "Разрешить доступ к контактам",
                { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) },
            )
        }
    }
}
