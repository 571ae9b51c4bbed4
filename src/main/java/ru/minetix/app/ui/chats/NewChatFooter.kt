/*
 * Renders an invite button between two spacers. The button opens the system share sheet with a
 * plain-text invitation.
 * Its label is the string resource invite.
 */
package ru.minetix.app.ui.chats

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.minetix.app.R

@Composable
internal fun NewChatFooter(
    context: Context,
) {
    Spacer(Modifier.height(16.dp))
    val inviteText =
        "Давай переписываться в ШЁПОТ — сообщения шифруются на телефоне. Скачать: https://downloads.example/download/minetix.apk"
    // createChooser wraps the ACTION_SEND intent, so the user always picks the target app. The
    // stored context is used only to start the chooser, and no intent flags are set.
    TextButton(onClick = {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, inviteText),
                "Пригласить в ШЁПОТ",
            )
        )
    }) { Text(stringResource(R.string.invite)) }
    Spacer(Modifier.height(24.dp))
}
