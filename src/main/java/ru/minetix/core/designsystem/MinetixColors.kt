package ru.minetix.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Семантические цвета, которых нет ни в Material3, ни в платформе: баблы сообщений,
 * статусы, онлайн.
 */
data class MinetixColors(
    val chatBackground: Color,
    val bubbleIn: Color,
    val bubbleInText: Color,
    val bubbleOut: Color,
    val bubbleOutText: Color,
    val bubbleOutMeta: Color,
    val readTick: Color,
    val online: Color,
    val warning: Color,
    val callEnd: Color,
    val muted: Color,
)
