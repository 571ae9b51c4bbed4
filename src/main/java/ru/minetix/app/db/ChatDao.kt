/*
 * Room access to the local chat store: conversation previews, messages, attachments, reactions,
 * processed-envelope dedup records and the call log. UI-facing reads return Flows that re-emit
 * when their tables change, and writes are suspend calls. Attachments and reactions point at
 * messages by messageId with no cascade here, so rows left by deleteMessages stay until
 * deleteAttachments and deleteReactions run on the same ids or the NOT IN sweeps run. Message
 * status is ordered, with -1 for system rows, 0 for unsent outgoing, 10 for unread incoming, and 3
 * for read.
 */
package ru.minetix.app.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ChatDao {

    /**
     * Newest activity first, so the list reorders whenever lastAt changes.
     */
    @Query("SELECT * FROM conversations ORDER BY lastAt DESC")
    abstract fun conversations(): Flow<List<ConversationEntity>>

    /**
     * Emits null while no row exists for the peer, and again after deleteConversation.
     */
    @Query("SELECT * FROM conversations WHERE peerId = :peerId")
    abstract fun conversationFlow(peerId: String): Flow<ConversationEntity?>

    @Query("SELECT * FROM conversations WHERE peerId = :peerId")
    abstract suspend fun conversation(peerId: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putConversation(c: ConversationEntity)

    /**
     * Removes only the preview row; the peer's messages, reactions and attachments remain.
     */
    @Query("DELETE FROM conversations WHERE peerId = :peerId")
    abstract suspend fun deleteConversation(peerId: String)

    @Query("UPDATE conversations SET identityChanged = :changed WHERE peerId = :peerId")
    abstract suspend fun setIdentityChanged(peerId: String, changed: Int)

    // LIMIT ограничивает видимое окно, но не стирает историю.
    @Query("SELECT * FROM messages WHERE peerId = :peerId ORDER BY sentAt DESC LIMIT :limit")
    abstract fun messages(peerId: String, limit: Int): Flow<List<MessageEntity>>

    /**
     * With IGNORE an existing id is left untouched and Room returns -1, which lets callers tell a
     * duplicate from a fresh insert.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertMessage(m: MessageEntity): Long

    @Query("SELECT * FROM messages WHERE id = :id")
    abstract suspend fun message(id: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE peerId = :peerId ORDER BY sentAt DESC LIMIT 1")
    abstract suspend fun lastMessage(peerId: String): MessageEntity?

    @Query("UPDATE messages SET status = :status, serverTs = COALESCE(:serverTs, serverTs) WHERE id = :id")
    abstract suspend fun setStatus(id: String, status: Int, serverTs: Long?)

    /** Sent: the server's time is kept, and a receipt that arrived before the answer stays. */
    @Query("UPDATE messages SET status = MAX(status, 1), serverTs = :serverTs WHERE id = :id")
    abstract suspend fun markSent(id: String, serverTs: Long)

    // Только повышение статуса. -1 (system) не участвует.
    @Query("UPDATE messages SET status = :status WHERE id IN (:ids) AND status >= 0 AND status < :status")
    abstract suspend fun raiseStatus(ids: List<String>, status: Int)

    /**
     * Incoming rows still at status 10 (RECEIVED) count as unread.
     */
    @Query("SELECT id FROM messages WHERE peerId = :peerId AND outgoing = 0 AND status = 10")
    abstract suspend fun unreadIncoming(peerId: String): List<String>

    /**
     * Sets 3 whatever the current status is, unlike raiseStatus, which only moves status upward.
     */
    @Query("UPDATE messages SET status = 3 WHERE id IN (:ids)")
    abstract suspend fun markIncomingRead(ids: List<String>)

    @Query("UPDATE conversations SET unread = 0 WHERE peerId = :peerId")
    abstract suspend fun markRead(peerId: String)

    /**
     * Own messages at status 0 or 1, oldest first, so resending keeps the original order.
     */
    @Query("SELECT * FROM messages WHERE outgoing = 1 AND status IN (0,1) ORDER BY sentAt ASC")
    abstract suspend fun pendingOutgoing(): List<MessageEntity>

    /**
     * Attachments left DOWNLOADING (3) by a killed process go back to REMOTE (2) at progress 0,
     * so a later download can start them again.
     */
    @Query("UPDATE attachments SET state = 2, progress = 0 WHERE state = 3")
    abstract suspend fun resetInterruptedDownloads()

    // Id сообщений собеседника старше :before.
    @Query("SELECT id FROM messages WHERE peerId = :peerId AND sentAt < :before")
    abstract suspend fun messageIdsOfPeer(peerId: String, before: Long): List<String>

    @Query("SELECT COUNT(*) FROM messages WHERE peerId = :peerId")
    abstract suspend fun messageCount(peerId: String): Int

    @Query("DELETE FROM messages WHERE id IN (:ids)")
    abstract suspend fun deleteMessages(ids: List<String>)

    // Вложения.
    @Query("SELECT * FROM attachments WHERE messageId IN (SELECT id FROM messages WHERE peerId = :peerId)")
    abstract fun attachments(peerId: String): Flow<List<AttachmentEntity>>

    @Query("SELECT * FROM attachments WHERE messageId = :messageId")
    abstract suspend fun attachment(messageId: String): AttachmentEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putAttachment(a: AttachmentEntity)

    /**
     * No row matches if the attachment was never stored, and then nothing changes.
     */
    @Query("UPDATE attachments SET state = :state, progress = :progress WHERE messageId = :messageId")
    abstract suspend fun setAttachmentState(messageId: String, state: Int, progress: Int)

    /** Progress while the attachment is still in [state]: a write that lands after the outcome changes nothing. */
    @Query("UPDATE attachments SET progress = :progress WHERE messageId = :messageId AND state = :state")
    abstract suspend fun setAttachmentProgress(messageId: String, state: Int, progress: Int)

    @Query("DELETE FROM attachments WHERE messageId IN (:ids)")
    abstract suspend fun deleteAttachments(ids: List<String>)

    /**
     * Deletes only orphans whose message no longer exists, not all attachments.
     */
    @Query("DELETE FROM attachments WHERE messageId NOT IN (SELECT id FROM messages)")
    abstract suspend fun clearAttachments()

    // Реакции.
    @Query("SELECT * FROM reactions WHERE messageId IN (SELECT id FROM messages WHERE peerId = :peerId)")
    abstract fun reactions(peerId: String): Flow<List<ReactionEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putReaction(r: ReactionEntity)

    /**
     * Removes one author's reaction from one message and leaves other authors' reactions.
     */
    @Query("DELETE FROM reactions WHERE messageId = :messageId AND author = :author")
    abstract suspend fun removeReaction(messageId: String, author: String)

    @Query("DELETE FROM reactions WHERE messageId IN (:ids)")
    abstract suspend fun deleteReactions(ids: List<String>)

    @Query("DELETE FROM reactions WHERE messageId NOT IN (SELECT id FROM messages)")
    abstract suspend fun clearReactions()

    // Дедуп: processed_envelopes — конверты, которые этот клиент уже принял.
    @Query("SELECT COUNT(*) FROM processed_envelopes WHERE guid = :guid")
    abstract suspend fun processedCount(guid: String): Int

    /**
     * IGNORE makes marking the same envelope twice harmless.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun markProcessed(e: ProcessedEnvelopeEntity)

    /**
     * After pruning, an envelope whose guid was removed would count as new again in
     * processedCount.
     */
    @Query("DELETE FROM processed_envelopes WHERE at < :before")
    abstract suspend fun pruneProcessed(before: Long)

    @Query("DELETE FROM processed_envelopes")
    abstract suspend fun clearProcessed()

    @Query("DELETE FROM messages")
    abstract suspend fun clearMessages()

    @Query("DELETE FROM conversations")
    abstract suspend fun clearConversations()

    // Журнал звонков.
    @Query("SELECT * FROM calls ORDER BY startedAt DESC")
    abstract fun calls(): Flow<List<CallEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun putCall(c: CallEntity)

    @Query("DELETE FROM calls WHERE peerId = :peerId")
    abstract suspend fun deleteCallsOf(peerId: String)

    @Query("DELETE FROM calls")
    abstract suspend fun clearCalls()

    @Transaction
    open suspend fun clearAll() {
        // Messages must be gone before the orphan sweeps run, because clearReactions and
        // clearAttachments only delete rows whose message is missing. Run first, they would keep
        // every row tied to a live message.
        clearConversations(); clearMessages()
        clearReactions(); clearProcessed(); clearAttachments(); clearCalls()
    }
}
