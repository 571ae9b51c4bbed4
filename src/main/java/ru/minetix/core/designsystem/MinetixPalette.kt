/*
 * Defines fixed opaque colors as 0xAARRGGBB constants, grouped into dark surfaces, text, ice
 * accent, statuses and light-theme shades. Nothing here chooses between the dark and light groups.
 */
package ru.minetix.core.designsystem

import androidx.compose.ui.graphics.Color

/** Палитра «холодного графита». */
object MinetixPalette {
    // Тёмная тема
    val graphite0 = Color(0xFF0F1218)
    val graphite1 = Color(0xFF161A22)
    val graphite2 = Color(0xFF222834)
    val graphite3 = Color(0xFF343C4A)
    val chatDark = Color(0xFF0B0E13)

    // Текст
    val frost = Color(0xFFE9EEF5)
    val frostMuted = Color(0xFF8C97A9)
    val frostSoft = Color(0xFFB9C3D2)

    // Акцент — лёд
    val deepBlue = Color(0xFF1B3E8C)
    val ice = Color(0xFFA6E1FA)
    val iceTint = Color(0xFFD7F0FC)

    // Статусы
    val online = Color(0xFF4CCB97)
    /**
     * Error has no matching field in MinetixColors, unlike Online, Warning and CallEnd.
     */
    val error = Color(0xFFF2716B)
    val warning = Color(0xFFF2B45A)
    val callEnd = Color(0xFFE5484D) // кнопка «завершить звонок»

    // Светлая тема
    val lightBg = Color(0xFFEEF2F7)
    val lightSurface = Color(0xFFFFFFFF)
    val lightRaised = Color(0xFFF4F7FB)
    val lightStroke = Color(0xFFDCE3EC)
    val lightText = Color(0xFF121722)
    val lightMuted = Color(0xFF5B6577)
}
