/*
 * The safety number screen: it asks SafetyViewModel to load the number, shows a spinner until it
 * comes, a notice when there is no stored key of the peer, and otherwise the 60 digits as twelve
 * groups of five in three rows. Confirm accepts the peer's key, which clears the key-changed
 * banner of the chat, and goes back.
 */
package ru.minetix.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.ui.common.BackArrow
import ru.minetix.core.designsystem.Minetix
import ru.minetix.core.designsystem.PrimaryButton

/** Номер безопасности собеседника и подтверждение его ключа. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SafetyScreen(vm: SafetyViewModel, onBack: () -> Unit) {
    val number by vm.number.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.load() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Номер безопасности") },
                navigationIcon = { IconButton(onClick = onBack) { BackArrow() } },
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val n = number
            when {
                n == null -> CircularProgressIndicator()
                n.isEmpty() -> Text(
                    "Номер безопасности недоступен: ключа собеседника ещё нет",
                    color = Minetix.colors.muted, textAlign = TextAlign.Center,
                )
                else -> {
                    Text(
                        "Сравните цифры с теми, что видит собеседник у себя. Совпадают — переписку никто не подменил.",
                        textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium,
                    )
                    // 60 цифр: 12 групп по 5, по 4 группы в строке.
                    Text(
                        n.chunked(5).chunked(4).joinToString("\n") { it.joinToString("  ") },
                        fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("Подтвердить", onClick = { vm.confirm(onBack) })
                }
            }
        }
    }
}
