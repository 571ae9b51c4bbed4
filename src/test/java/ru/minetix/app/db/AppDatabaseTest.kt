/*
 * Opens the database as AppModule builds it, with a SecretStore on the stub keystore provider. It
 * checks the chat DAO's ordering, its two separate read markers and its reset of cut-off
 * downloads. Then it checks that a bare version-1 file is migrated to version 6.
 */
package ru.minetix.app.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.di.AppModule
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore
import ru.minetix.stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private val secrets by lazy { AndroidKeyStoreProvider.install(); SecretStore(ctx, KeystoreCrypto()) }

    /**
     * Every row belongs to the conversation "peer", and only the fields the queries look at vary.
     */
    private fun message(id: String, outgoing: Boolean, at: Long, status: Int) =
        MessageEntity(id, "peer", outgoing, "text $id", at, null, status, null, null, null)

    private fun attachment(id: String, state: Int) =
        AttachmentEntity(id, AttachmentKind.IMAGE, "image/png", null, 10, 1, 1, 0, null, "cdn", null, null, null, state, 40)

    @Test fun keepsChatsAndReadsThemBack() = runBlocking {
        val chat = AppModule.database(ctx, secrets).chat()
        chat.putConversation(ConversationEntity("peer", "ann", lastAt = 3, unread = 2))
        chat.insertMessage(message("a", outgoing = false, at = 1, status = MessageStatus.RECEIVED))
        chat.insertMessage(message("b", outgoing = true, at = 2, status = MessageStatus.SENT))
        chat.insertMessage(message("c", outgoing = false, at = 3, status = MessageStatus.RECEIVED))
        chat.putAttachment(attachment("c", AttachmentState.DOWNLOADING))

        // Rows come back newest first by timestamp; the limit of 10 is above the three rows, so
        // none are cut.
        assertEquals(listOf("c", "b", "a"), chat.messages("peer", 10).first().map { it.id })
        // markRead clears the badge; the incoming rows still waiting for a read receipt are found.
        chat.markRead("peer")
        assertEquals(0, chat.conversation("peer")!!.unread)
        // markRead zeroes only the conversation's unread count. The incoming rows a and c stay
        // unread until markIncomingRead, while the outgoing row b is never listed.
        assertEquals(setOf("a", "c"), chat.unreadIncoming("peer").toSet())
        chat.markIncomingRead(listOf("a", "c"))
        assertEquals(emptyList<String>(), chat.unreadIncoming("peer"))
        // A download cut off by a killed process can be started again.
        chat.resetInterruptedDownloads()
        // The attachment inserted as DOWNLOADING with progress 40 comes back REMOTE with progress
        // 0.
        assertEquals(AttachmentState.REMOTE, chat.attachment("c")!!.state)
        assertEquals(0, chat.attachment("c")!!.progress)
    }

    @Test fun versionOneDatabaseMigratesToTheEntities() = runBlocking {
        // The databases directory is made first so the raw file can be created in it.
        ctx.getDatabasePath("minetix.db").parentFile!!.mkdirs()
        // The file gets only user_version 1 and no tables, so everything present after opening was
        // built by the migrations.
        SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("minetix.db"), null).use { it.version = 1 }
        // Room validates every table against its entity when it opens the migrated file.
        val db = AppModule.database(ctx, secrets)
        assertNull(db.chat().conversation("peer"))
        assertEquals(0, db.keys().preKeyCount())
        // The version read back is 6 after starting from 1.
        assertEquals(6, db.openHelper.readableDatabase.version)
    }
}
