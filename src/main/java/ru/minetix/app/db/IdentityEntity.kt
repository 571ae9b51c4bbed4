package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

// Фиксация идентичности (TOFU): закреплённый публичный ключ собеседника.
@Entity(tableName = "identities")
class IdentityEntity(
    @PrimaryKey val account: String,
    val identityKey: ByteArray,
    val firstSeen: Long,
    // не null ⇔ был баннер смены (TOFU mismatch)
    val changedAt: Long?,
    // отметка верификации ключа
    val verified: Int
)
