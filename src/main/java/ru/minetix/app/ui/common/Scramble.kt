/*
 * Cycles a one-line Compose Text through a list of phrases, either swapping them every holdMs or
 * revealing each one out of random noise and scrambling it away again. A single LaunchedEffect
 * coroutine runs the loop and writes the remembered out state, and each assignment makes the Text
 * recompose.
 */
package ru.minetix.app.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay
import kotlin.random.Random

private const val NOISE = "░▒▓█#%&@*+=?ЖШЩЫЁЮЯ0123456789<>/\\"

val WHISPERS = listOf(
    "Шёпот между своими",
    "Тише. Здесь только вы",
    "Сказано тихо — услышано своими",
    "Ключи только у вас",
    "Ни слова лишним ушам",
    "Каждое слово под замком",
    "Говорите свободно",
    "Секреты любят тишину",
)

/** Расшифровка-«скремблинг» строк. */
@Composable
fun ScrambleText(
    phrases: List<String>,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    holdMs: Long = 6000L,   // сколько стоит расшифрованная строка
    animate: Boolean = true, // false — меняет строку, но не эффект
) {
    // Resets to the first phrase whenever the list changes, and an empty list throws here.
    var out by remember(phrases) { mutableStateOf(phrases.first()) }
    // Changing phrases or animate cancels the running loop at its next delay and starts a new one
    // from index zero.
    LaunchedEffect(phrases, animate) {
        if (!animate) {
            var i = 0
            while (true) {
                out = phrases[i % phrases.size]
                i++
                delay(holdMs)
            }
        } else {
            var n = 0
            while (true) {
                val target = phrases[n % phrases.size]
                // Character i shows once k reaches i + 12, so the first 12 frames are all noise
                // and then one letter appears per 38 ms frame, left to right, while spaces always
                // stay. For a 17-character phrase k runs from 0 to 35, about 1.4 s.
                for (k in 0..target.length + 18) {
                    val sb = StringBuilder()
                    for (i in target.indices) {
                        val ch = target[i]
                        sb.append(if (ch == ' ' || k - 12 >= i) ch else NOISE[Random.nextInt(NOISE.length)])
                    }
                    out = sb.toString()
                    delay(38)
                }
                out = target
                delay(holdMs)
                // обратное зашифровывание строки с конца перед следующей
                var i = 0
                // Hides characters from the end, two more per 22 ms frame.
                while (i <= target.length + (target.length % 2)) {
                    val sb = StringBuilder()
                    for (j in target.indices) {
                        val ch = target[j]
                        sb.append(if (ch == ' ' || j < target.length - i) ch else NOISE[Random.nextInt(NOISE.length)])
                    }
                    out = sb.toString()
                    delay(22)
                    i += 2
                }
                n++
            }
        }
    }
    Text(out, style = style, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = modifier)
}
