/*
 * Renders the chats title: a scrambling phrase line styled from the current theme settings, with a
 * status label below it while the link is not online. The phrases, phrase size, animation flag and
 * font are each read from LocalThemes. Each falls back to a default when it is missing, so the
 * title still renders without a theme provider.
 */
package ru.minetix.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.minetix.app.chat.LinkState
import ru.minetix.app.data.LocalThemes
import ru.minetix.app.ui.common.ScrambleText
import ru.minetix.app.ui.common.WHISPERS
import ru.minetix.core.designsystem.Minetix

@Composable
fun ChatsTitleContent(
    link: State<LinkState>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Фразы берутся из настроек темы; если их нет или список пуст — стандартный набор.
        val t = LocalThemes.current?.ui?.collectAsStateWithLifecycle()?.value
        val whispers = t?.phrases
            ?.takeIf { it.isNotEmpty() } ?: WHISPERS
        val h1 = MaterialTheme.typography.titleLarge
        // True only when a theme exists and its font flow holds a non-null value; the value itself
        // is ignored, and titleLarge's own family is applied.
        val fontPicked = LocalThemes.current?.font
            ?.collectAsStateWithLifecycle()?.value != null
        // Пока шрифт темы не выбран — моноширинный.
        val family =
            if (fontPicked) h1.fontFamily else androidx.compose.ui.text.font.FontFamily.Monospace
        // Размер фраз из настроек принимается только в пределах 12–40 sp, иначе — размер заголовка.
        val fontSize = t?.phraseSize?.takeIf { it in 12f..40f }?.sp ?: h1.fontSize
        ScrambleText(
            phrases = whispers,
            style = h1.copy(
                fontSize = fontSize,
                fontFamily = family,
            ),
            color = MaterialTheme.colorScheme.onBackground,
            animate = t?.phraseAnimate != false,
        )
        val state = link.value
        // Connecting gets its own text, and every other non-online state shows the no-server
        // message.
        if (state != LinkState.Online) {
            Text(
                text = if (state == LinkState.Connecting) "Подключение…" else "Нет связи с сервером",
                style = MaterialTheme.typography.labelMedium,
                color = Minetix.colors.muted,
            )
        }
    }
}
