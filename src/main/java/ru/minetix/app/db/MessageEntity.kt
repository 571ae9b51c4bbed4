/*
 * Room row for one chat message, keyed by a string id. The (peerId, sentAt) index speeds up
 * per-conversation queries. The quote fields are all nullable.
 */
package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "messages",
    indices = [Index(value = ["peerId", "sentAt"])],
)
data class MessageEntity(
    @PrimaryKey val id: String,
    val peerId: String,
    val outgoing: Boolean,
    val text: String,
    val sentAt: Long,
    val serverTs: Long?,
    val status: Int,
    val quoteId: String?,
    val quoteText: String?,
    val quoteOutgoing: Boolean?,
)
