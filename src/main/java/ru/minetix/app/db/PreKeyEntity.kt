/*
 * Room row for one one-time prekey: its id and serialized record.
 */
package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prekeys")
class PreKeyEntity(@PrimaryKey val id: Int, val record: ByteArray)
