package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Диалог: превью для списка.
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val peerId: String,
    val nickname: String?,
    val displayName: String?,
    val profileKey: ByteArray?,
    val lastText: String?,
    val lastAt: Long,
    val unread: Int,
    // Баннер смены ключа собеседника.
    val identityChanged: Int,
    // Аватар собеседника — nullable: может отсутствовать
    val avatar: ByteArray? = null,
    val profileVersion: Int = 0,
    // Blocked contact flag.
    val blocked: Int = 0
)
