package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Звонок в истории чата. [peerId] — собеседник. [result] — [CallResult].
 */
@Entity(tableName = "calls")
data class CallEntity(
    @PrimaryKey val id: String,
    val peerId: String,
    val outgoing: Boolean,
    val video: Boolean,
    val startedAt: Long,
    val durationSec: Int,
    val result: Int,      // CallResult
)
