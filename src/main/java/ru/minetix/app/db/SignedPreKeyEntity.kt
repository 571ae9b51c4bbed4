/*
 * Room entity storing one raw record byte array per integer id, with its creation timestamp.
 */
package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "signed_prekeys")
class SignedPreKeyEntity(
    @PrimaryKey val id: Int,
    val record: ByteArray,
    val createdAt: Long,
)
