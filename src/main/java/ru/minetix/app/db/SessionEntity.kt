package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Сессия libsignal: адрес, аккаунт, устройство и сериализованный record. */
@Entity(tableName = "sessions")
class SessionEntity(
    @PrimaryKey val address: String,
    val account: String,
    val device: Int,
    val record: ByteArray,
)
