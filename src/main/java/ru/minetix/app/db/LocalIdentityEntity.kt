/*
 * Room row for the local identity: key pair, registration id and profile key. Its id defaults to
 * 0, the row the DAOs query.
 */
package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_identity")
class LocalIdentityEntity(
    @PrimaryKey val id: Int = 0,
    val keyPair: ByteArray,
    val registrationId: Int,
    val profileKey: ByteArray,
    val createdAt: Long,
)
