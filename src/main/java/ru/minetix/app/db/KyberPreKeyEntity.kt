/*
 * Room row for one Kyber prekey: its serialized record, last-resort flag and creation time, keyed
 * by id.
 */
package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kyber_prekeys")
class KyberPreKeyEntity(
    @PrimaryKey val id: Int,
    val record: ByteArray,
    val lastResort: Boolean,
    val createdAt: Long,
)
