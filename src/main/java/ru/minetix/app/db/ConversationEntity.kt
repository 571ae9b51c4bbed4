package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Диалог: превью для списка.
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val peerId: String,
    val nickname: String?,
    val displayName: String? = null,
    val profileKey: ByteArray? = null,
    val lastText: String? = null,
    val lastAt: Long,
    val unread: Int = 0,
    // Баннер смены ключа собеседника.
    val identityChanged: Int = 0,
    // Аватар собеседника — nullable: может отсутствовать
    val avatar: ByteArray? = null,
    val profileVersion: Int = 0,
    // Blocked contact flag.
    val blocked: Int = 0
)
