/*
 * Defines fixed opaque colors as 0xAARRGGBB constants, grouped into dark surfaces, text, ice
 * accent, statuses and light-theme shades. Nothing here chooses between the dark and light groups.
 */
package ru.minetix.core.designsystem

import androidx.compose.ui.graphics.Color

/** Палитра «холодного графита». */
object MinetixPalette {
    // Тёмная тема
    val Graphite0 = Color(0xFF0F1218)
    val Graphite1 = Color(0xFF161A22)
    val Graphite2 = Color(0xFF222834)
    val Graphite3 = Color(0xFF343C4A)
    val ChatDark = Color(0xFF0B0E13)

    // Текст
    val Frost = Color(0xFFE9EEF5)
    val FrostMuted = Color(0xFF8C97A9)
    val FrostSoft = Color(0xFFB9C3D2)

    // Акцент — лёд
    val DeepBlue = Color(0xFF1B3E8C)
    val Ice = Color(0xFFA6E1FA)
    val IceTint = Color(0xFFD7F0FC)

    // Статусы
    val Online = Color(0xFF4CCB97)
    /**
     * Error has no matching field in MinetixColors, unlike Online, Warning and CallEnd.
     */
    val Error = Color(0xFFF2716B)
    val Warning = Color(0xFFF2B45A)
    val CallEnd = Color(0xFFE5484D) // кнопка «завершить звонок»

    // Светлая тема
    val LightBg = Color(0xFFEEF2F7)
    val LightSurface = Color(0xFFFFFFFF)
    val LightRaised = Color(0xFFF4F7FB)
    val LightStroke = Color(0xFFDCE3EC)
    val LightText = Color(0xFF121722)
    val LightMuted = Color(0xFF5B6577)
}
