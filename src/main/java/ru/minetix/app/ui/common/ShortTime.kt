/*
 * Formats a chat-list timestamp in the device's zone: the time for today, the weekday within the
 * last week, otherwise day and month.
 */
package ru.minetix.app.ui.common

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val RU = Locale.forLanguageTag("ru")

/** Время для списка чатов: «14:05» сегодня, «пн» в пределах недели, иначе «03.11». */
fun shortTime(epochMs: Long): String {
    val zone = ZoneId.systemDefault()
    val at = Instant.ofEpochMilli(epochMs).atZone(zone)
    val today = LocalDate.now(zone)
    val pattern = when {
        at.toLocalDate() == today -> "HH:mm"
        at.toLocalDate().isAfter(today.minusDays(7)) -> "EE"
        else -> "dd.MM"
    }
    return at.format(DateTimeFormatter.ofPattern(pattern, RU))
}
