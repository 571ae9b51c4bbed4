/*
 * Provides three stateless Compose building blocks for the design system: a brand mark drawn on a
 * Canvas, a full-width primary button with a loading state, and a digit-code input shown as
 * separate cells. Callers own every piece of state, such as the loading flag, the code string and
 * the error flag, and receive changes only through callbacks. The mark scales a fixed 96-unit
 * drawing to whatever size it is given. The code field cleans its input before reporting it and
 * redraws each cell from value on every recomposition.
 */
package ru.minetix.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Фирменный знак: скруглённый квадрат, три голосовые полосы и две точки. */
@Composable
fun MinetixMark(size: Dp = 72.dp, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "ШЁПОТ" },
    ) {
        // The drawing is laid out on a 96×96 unit grid, and s converts units to pixels; a
        // 192-pixel-wide canvas gives s = 2, so the corner radius becomes 60 px.
        val s = this.size.width / 96f
        drawRoundRect(
            color = MinetixPalette.deepBlue,
            cornerRadius = CornerRadius(30f * s, 30f * s),
        )
        // Draws one 9-unit-wide pill whose corner radius is half its width, so both ends are fully
        // round.
        fun bar(x: Float, y: Float, h: Float, alpha: Float) =
            drawRoundRect(
                color = MinetixPalette.ice.copy(alpha = alpha),
                topLeft = Offset(x * s, y * s),
                size = Size(9f * s, h * s),
                cornerRadius = CornerRadius(4.5f * s, 4.5f * s),
            )
        // The bars start 14 units apart and shrink from 44 to 18 units, and each one is centred at
        // y = 48 (26 + 44/2 = 48, 39 + 18/2 = 48), which is the same line as the dots.
        bar(18f, 26f, 44f, 1f)
        bar(32f, 33f, 30f, 1f)
        bar(46f, 39f, 18f, 0.85f)
        // The two dots share the bars' centre line, and their fading alpha continues the bars'
        // decay to the right.
        drawCircle(MinetixPalette.ice.copy(alpha = 0.7f), 4.5f * s, center = Offset(64.5f * s, 48f * s))
        drawCircle(MinetixPalette.ice.copy(alpha = 0.5f), 4.5f * s, center = Offset(78f * s, 48f * s))
    }
}

/** Основная кнопка: высота 56dp, при загрузке вместо текста показывается индикатор. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Tying enabled to loading means the button ignores clicks while the indicator is showing,
    // even when enabled is true.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(),
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
    ) {
        if (loading) {
            CircularProgressIndicator(
                strokeWidth = 2.5.dp,
                modifier = Modifier.size(22.dp),
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Поле кода: по ячейке высотой 64dp на каждую цифру, ячейка под курсором подсвечивается.
 * Вместо поля ввода показываются ячейки, источник значения — [value].
 */
@Composable
fun CodeField(
    value: String,
    length: Int,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester = FocusRequester(),
    isError: Boolean = false,
    enabled: Boolean = true,
) {
    // The TextFieldValue is rebuilt from value on every recomposition with the caret forced to the
    // end, so edits can only append or delete at the tail.
    BasicTextField(
        value = TextFieldValue(value, selection = TextRange(value.length)),
        onValueChange = { input ->
            onValueChange(input.text.filter { it.isDigit() }.take(length))
        },
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = modifier
            .focusRequester(focusRequester)
            .semantics { contentDescription = "Код из $length цифр" },
        decorationBox = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Exactly length cells are drawn whatever the size of value; cells past the end of
                // value stay empty.
                for (i in 0 until length) {
                    // getOrNull leaves cells beyond the typed digits blank instead of throwing.
                    val digit = value.getOrNull(i)?.toString() ?: ""
                    // An error outlines every cell; otherwise only the next empty cell is
                    // outlined, so value "12" with length 4 marks cell 2, and a full code marks
                    // none.
                    val border = when {
                        isError -> MaterialTheme.colorScheme.error
                        i == value.length -> MaterialTheme.colorScheme.primary
                        else -> Color.Transparent
                    }
                    // Equal weights share the row width among the cells after the 10dp gaps.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(64.dp)
                            .background(
                                MaterialTheme.colorScheme.surfaceContainerHigh,
                                MaterialTheme.shapes.medium,
                            )
                            .border(1.5.dp, border, MaterialTheme.shapes.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            digit,
                            style = CodeDigits,
                            color = MaterialTheme.colorScheme.onSurface,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.width(40.dp),
                        )
                    }
                }
            }
        },
    )
}
