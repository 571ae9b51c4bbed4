package ru.minetix.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Вложение к сообщению. [messageId] — id сообщения чата (тот же, что в `messages`).
 * [kind] — [AttachmentKind], [state] — [AttachmentState].
 */
@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey val messageId: String,
    val kind: Int,
    val contentType: String,
    val fileName: String?,
    val size: Long,
    val width: Int,
    val height: Int,
    val durationMs: Int,
    val thumbnail: ByteArray?,
    val cdnKey: String?,
    val keyMaterial: ByteArray?,
    val digest: ByteArray?,
    val localPath: String?,
    val state: Int,
    val progress: Int,
    val waveform: ByteArray? = null,    // waveform голосового сообщения
)
