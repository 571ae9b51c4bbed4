package ru.minetix.app.db

import androidx.room.Entity

/** Реакция на сообщение. Одно значение на пару (сообщение, автор). */
@Entity(tableName = "reactions", primaryKeys = ["messageId", "author"])
data class ReactionEntity(
    val messageId: String,
    val author: String,
    val emoji: String,
)
