/*
 * Messenger and ChatConnection between two installations on the stand-in server: each account is
 * registered as the app registers it, and its Messenger and live link are joined as di/AppModule
 * joins them. Every message goes through libsignal, the server and the peer's live link.
 */
package ru.minetix.app.chat

import android.net.Uri
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.db.AttachmentKind
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.db.MessageEntity
import ru.minetix.app.db.ReactionEntity
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.stubs.server.StandInServer

/**
 * Each test gets a fresh server and two installations: a on the default application context, b on
 * its own Install folder. Both are registered while the class is constructed, so every test starts
 * with two accounts.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {
    private val server = StandInServer().start()
    private val a = TestDevice(server)
    private val b = TestDevice.other(server, "b")
    /**
     * The returned account ids serve as peer keys: a's conversation with b is looked up by bId,
     * and b's with a by aId.
     */
    private val aId = a.register("+79160000001", "Аня")
    private val bId = b.register("+79160000002", "Борис")

    @After fun stop() {
        // Both live links are stopped before the server goes away.
        a.connection.stop(); b.connection.stop(); server.stop()
    }

    /**
     * Repeats the app's registration steps: request a code, read it from the server's SMS record
     * (the !! fails if none was sent), verify it for a registration token, then register with the
     * display name and return the account id.
     */
    private fun TestDevice.register(e164: String, name: String) = runBlocking {
        val c = registration.requestCode(e164)
        val v = registration.verify(c.challengeId, server.sms.lastCode(e164)!!)
        registration.register(e164, v.registrationToken, name, null).accountId
    }

    /**
     * Each test starts here so both live links are up before anything is sent; until fails with
     * "timed out" after its round limit.
     */
    private fun online() = until {
        a.connection.state.value == LinkState.Online && b.connection.state.value == LinkState.Online
    }

    /**
     * Polls a suspend read, which until alone cannot return, rerunning it each round until it
     * yields non-null. The last read is kept in v and handed back.
     */
    private fun <T : Any> eventually(read: suspend () -> T?): T {
        var v: T? = null
        until { v = runBlocking { read() }; v != null }
        return v!!
    }

    /** [text] from a to b: a's stored row, once b has stored it too. */
    private fun send(text: String): MessageEntity {
        // lastMessage is read right after sendText returns, so a's row must be stored by then. b's
        // copy is found under the same id, so both sides keep the sender's message id.
        runBlocking { a.messenger.sendText(bId, text) }
        val mine = runBlocking { a.chat.lastMessage(bId)!! }
        eventually { b.chat.message(mine.id) }
        return mine
    }

    @Test fun textGoesOutEncryptedAndComesBackDecrypted() {
        online()
        val sent = send("Привет")
        val got = runBlocking { b.chat.message(sent.id)!! }
        assertEquals("Привет", got.text)
        // The same message is stored as incoming at b and also becomes the conversation's lastText
        // there.
        assertFalse(got.outgoing)
        assertEquals("Привет", runBlocking { b.chat.conversation(aId)!!.lastText })
    }

    @Test fun deliveryAndReadReceiptsRaiseTheSendersStatus() {
        online()
        val sent = send("Привет")
        // The sender's status reaches 2 once b has received the message and 3 after b marks the
        // chat read. markChatRead also zeroes b's unread count.
        eventually { a.chat.message(sent.id)?.takeIf { it.status == 2 } }
        runBlocking { b.messenger.markChatRead(aId) }
        eventually { a.chat.message(sent.id)?.takeIf { it.status == 3 } }
        assertEquals(0, runBlocking { b.chat.conversation(aId)!!.unread })
    }

    @Test fun typingShowsAtThePeerUntilItStops() {
        online()
        runBlocking { a.messenger.sendTyping(bId, true) }
        // typing holds the account ids of peers currently typing, so aId appears and later
        // disappears.
        until { aId in b.messenger.typing.value }
        runBlocking { a.messenger.sendTyping(bId, false) }
        until { aId !in b.messenger.typing.value }
    }

    @Test fun replyCarriesTheQuotedMessage() {
        online()
        val asked = send("Когда встречаемся?")
        // b quotes its own stored copy of a's message. At a the quote resolves to the same id and
        // is marked outgoing, since a wrote it.
        runBlocking { b.messenger.sendText(aId, "В семь", b.chat.message(asked.id)) }
        val reply = eventually { a.chat.lastMessage(bId)?.takeIf { !it.outgoing } }
        assertEquals(asked.id, reply.quoteId)
        assertEquals("Когда встречаемся?", reply.quoteText)
        assertEquals(true, reply.quoteOutgoing)
    }

    @Test fun reactionReachesThePeerAndIsTakenBack() {
        online()
        val sent = send("Привет")
        val there = runBlocking { b.chat.message(sent.id)!! }
        runBlocking { b.messenger.sendReaction(aId, there, "👍", remove = false) }
        // A reaction is stored at a as message id, reacting account and emoji. Sending the same
        // emoji with remove = true leaves a's list empty.
        val r = eventually { a.chat.reactions(bId).first().singleOrNull() }
        assertEquals(ReactionEntity(sent.id, bId, "👍"), r)
        runBlocking { b.messenger.sendReaction(aId, there, "👍", remove = true) }
        until { runBlocking { a.chat.reactions(bId).first().isEmpty() } }
    }

    @Test fun deleteForBothRemovesAMessageThenTheChatAtThePeer() {
        online()
        val first = send("раз")
        send("два")
        runBlocking { a.messenger.deleteMessage(first, forBoth = true) }
        // Removing "раз" at b leaves "два" as b's lastText, so the conversation summary follows
        // the deletion.
        until { runBlocking { b.chat.message(first.id) == null } }
        assertEquals("два", runBlocking { b.chat.conversation(aId)!!.lastText })
        // deleteChat with forBoth removes b's conversation and all 2 remaining messages there, and
        // a's own conversation too.
        runBlocking { a.messenger.deleteChat(bId, forBoth = true) }
        until { runBlocking { b.chat.conversation(aId) == null } }
        assertEquals(0, runBlocking { b.chat.messageCount(aId) })
        assertNull(runBlocking { a.chat.conversation(bId) })
    }

    @Test fun messagesForAnOfflinePeerWaitOnTheServerUntilItConnects() {
        online()
        b.connection.stop()
        // With b offline both sends are held by the server. After b reconnects they arrive in
        // order, "два" last, and b's server queue is emptied.
        runBlocking { a.messenger.sendText(bId, "раз"); a.messenger.sendText(bId, "два") }
        b.connection.start()
        until { runBlocking { b.chat.messageCount(aId) } == 2 }
        assertEquals("два", runBlocking { b.chat.lastMessage(aId)!!.text })
        until { runBlocking { b.api.queue(null).envelopes.isEmpty() } }
    }

    @Test fun aMessageStoredButNeverSentGoesOutWhenTheLinkIsBack() {
        online()
        a.connection.stop()
        // as sendText leaves it when the app is killed between storing and delivering
        val lost = MessageEntity("ab".repeat(16), bId, true, "потерялось", System.currentTimeMillis(), null, 0, null, null, null)
        runBlocking { a.chat.insertMessage(lost) }
        a.connection.start()
        assertEquals("потерялось", eventually { b.chat.message(lost.id) }.text)
    }

    @Test fun fewPrekeysLeftOnTheServerAreToppedUpOnConnect() {
        online()
        a.connection.stop()
        // After 41 bundle fetches by b the server reports 9 of a's Kyber prekeys left. On
        // reconnect a raises that to 59 and the EC count stands at 159.
        runBlocking { repeat(41) { b.api.bundle(aId, "*") } }
        assertEquals(9, runBlocking { a.api.keyStatus() }.kyberCount)
        a.connection.start()
        until { runBlocking { a.api.keyStatus() }.kyberCount == 59 }
        assertEquals(159, runBlocking { a.api.keyStatus() }.ecCount)
    }

    @Test fun aVoiceNoteDownloadsItselfAtThePeerAndAFileWaitsForATap() {
        online()
        val voice = File(a.ctx.cacheDir, "rec.m4a").apply { writeBytes(Random.nextBytes(40_000)) }
        val sound = voice.readBytes()
        runBlocking { a.messenger.sendVoice(bId, voice, 2_000, byteArrayOf(1, 2, 3)) }
        val heard = eventually { b.chat.lastMessage(aId) }
        // The voice note reaches DONE at b without a download call, keeping its 2000 ms duration,
        // its three-byte waveform and its exact bytes.
        val got = eventually { b.chat.attachment(heard.id)?.takeIf { it.state == AttachmentState.DONE } }
        assertEquals(AttachmentKind.VOICE to 2_000, got.kind to got.durationMs)
        assertArrayEquals(byteArrayOf(1, 2, 3), got.waveform)
        assertArrayEquals(sound, File(got.localPath!!).readBytes())

        val doc = File(a.ctx.cacheDir, "отчёт.pdf").apply { writeBytes(Random.nextBytes(300_000)) }
        runBlocking { a.messenger.sendAttachment(bId, Uri.fromFile(doc), "вот") }
        // The second message is told apart from the voice note by id, since both are b's latest
        // incoming row in turn.
        val read = eventually { b.chat.lastMessage(aId)?.takeIf { it.id != heard.id } }
        assertEquals("вот", read.text)
        // the attachment's row follows its message's
        assertEquals(AttachmentState.REMOTE, eventually { b.chat.attachment(read.id) }.state)
        // The row read straight after download is already DONE, so download returns only once the
        // file is saved under its original name with the sender's bytes.
        runBlocking { b.messenger.download(read.id) }
        val file = runBlocking { b.chat.attachment(read.id)!! }
        assertEquals(AttachmentState.DONE to "отчёт.pdf", file.state to file.fileName)
        assertArrayEquals(doc.readBytes(), File(file.localPath!!).readBytes())
    }
}
