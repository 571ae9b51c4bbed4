/*
 * The settings tab (SettingsScreen over SettingsViewModel) against the stand-in server, with a
 * second installation to see what the switches change.
 */
package ru.minetix.app.ui.settings

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.minetix.app.db.MessageStatus
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.net.ApiException
import ru.minetix.app.ui.register
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp")
class SettingsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StandInServer().start()
    private val me = TestDevice(server)
    private val peer = TestDevice.other(server, "peer")
    private val meId = me.register(server, "+79161234567", "Аня")
    private val peerId = peer.register(server, "+79167654321", "Борис", nickname = "boris_p")

    @After fun stop() = server.stop()

    /**
     * Waits until all five switches are both present and enabled before any test touches them.
     */
    private fun show() {
        compose.setContent { SettingsScreen(SettingsViewModel(me.api, me.prefs, me.messenger), null) }
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().size == 5 }
    }

    /** The switches stand in this order, each beside its title. */
    private val titles = listOf("Находить меня по номеру", "Показывать, когда я в сети", "Отметки «прочитано»", "Показывать «печатает…»", "PIN регистрации")
    /**
     * Picks a switch by its title's index among all toggleable nodes, so it relies on the screen
     * order matching titles and on there being no other toggleable node. An unknown title gives
     * index -1 and fails.
     */
    private fun switch(title: String): SemanticsNodeInteraction = compose.onAllNodes(isToggleable())[titles.indexOf(title)]

    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun privacySwitchesShowWhatTheServerAnswers() {
        show()
        // Discovery starts on. The switch is polled until it shows off, and then the server's
        // privacy setting and a peer's phone lookup, answered 404, confirm the change.
        switch("Находить меня по номеру").assertIsOn().performClick()
        // runCatching turns assertIsOff's failure into false while the switch is still on.
        compose.waitUntil(15_000) { runCatching { switch("Находить меня по номеру").assertIsOff() }.isSuccess }
        assertFalse(runBlocking { me.api.privacy() }.discoverableByPhone)
        assertEquals(404, assertThrows(ApiException::class.java) { runBlocking { peer.api.lookupPhone("+79161234567") } }.status)

        // no answer, no change
        server.stop()
        switch("Показывать, когда я в сети").performClick()
        shows("Не удалось — проверьте связь")
        switch("Показывать, когда я в сети").assertIsOn()
    }

    @Test fun readReceiptsAndTypingOffSendNeither() {
        show()
        // performClick returns the node, so the switch is checked right after the click.
        switch("Отметки «прочитано»").performClick().assertIsOff()
        switch("Показывать «печатает…»").performClick().assertIsOff()
        runBlocking {
            peer.messenger.openConversation(peer.api.profile(meId))
            peer.messenger.sendText(meId, "Прочтёшь?")
        }
        // Waits until the peer's message is stored here as one unread message.
        until { runBlocking { me.chat.conversation(peerId) }?.unread == 1 }
        runBlocking {
            me.messenger.markChatRead(peerId)
            me.messenger.sendTyping(peerId, true)
            // a reaction comes after them and does not clear the typing mark
            me.messenger.sendReaction(peerId, me.chat.lastMessage(peerId)!!, "👍", false)
        }
        // The reaction was sent after the receipt and typing calls, so once it arrives the last
        // message must still be only DELIVERED and no typing mark may show.
        until { runBlocking { peer.chat.reactions(meId).first() }.isNotEmpty() }
        assertEquals(MessageStatus.DELIVERED, runBlocking { peer.chat.lastMessage(meId) }!!.status)
        assertFalse(meId in peer.messenger.typing.value)
    }

    @Test fun thisPhonesSessionIsListedAndABlockedUserUnblocked() {
        // Blocks the peer before the screen opens, so the list shows them by nickname.
        runBlocking { me.messenger.setBlocked(peerId, true) }
        show()
        shows("@boris_p")
        compose.onNodeWithText("Этот телефон").assertExists()
        compose.onNodeWithText("Разблокировать").performClick()
        shows("Пока никто не заблокирован.")
        // Unblocking empties the list on screen and on the server.
        assertTrue(runBlocking { me.api.blocks() }.isEmpty())
    }
}
