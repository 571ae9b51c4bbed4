/*
 * Picks a conversation's list title: display name, then @nickname, then a default.
 */
package ru.minetix.app.db

// Имя собеседника для списка: его отображаемое, иначе ник с '@', иначе «Собеседник».
fun ConversationEntity.title(): String = when {
    // A blank display name with nickname "ann" yields "@ann".
    displayName != null -> displayName!!.ifBlank { nickname?.let { "@$it" } ?: "Собеседник" }
    nickname != null -> "@$nickname"
    else -> "Собеседник"
}
