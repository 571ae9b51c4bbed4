/*
 * The chat list (ChatsScreen over ChatsViewModel) on one installation while another one writes to
 * it through the stand-in server: a received message, deleting for both, logging out.
 */
package ru.minetix.app.ui.chats

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.net.Profile
import ru.minetix.app.ui.register
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChatsScreenTest {
    /**
     * Hosts the composed screen in a bare ComponentActivity; each test sets its content once
     * through show.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * JUnit builds a new instance per test, so each test gets its own server with me (Аня) and
     * peer (Борис) registered on it.
     */
    private val server = StandInServer().start()
    private val me = TestDevice(server)
    private val peer = TestDevice.other(server, "peer")
    private val meId = me.register(server, "+79161234567", "Аня")
    private val peerId = peer.register(server, "+79167654321", "Борис")
    /**
     * These record what the screen asked for: the id handed to onOpenChat and whether onLoggedOut
     * ran. The other callbacks are left empty.
     */
    private var opened: String? = null
    private var loggedOut = false

    @After fun stop() = server.stop()

    private fun show() = compose.setContent {
        ChatsScreen(
            ChatsViewModel(me.sessions, me.chat, me.connection, me.messenger),
            onOpenChat = { opened = it }, onNewChat = {}, onOpenMyProfile = {},
            onLoggedOut = { loggedOut = true }, onOpenCall = {}, onOpenSettings = {},
        )
    }

    /**
     * Polls for up to 15 seconds until any node carries the text; on timeout waitUntil throws and
     * the test fails.
     */
    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The peer opens a conversation from my profile fetched from the server, then sends, so the
     * text reaches me as an incoming message.
     */
    private fun receive(text: String) = runBlocking {
        peer.messenger.openConversation(peer.api.profile(meId))
        peer.messenger.sendText(meId, text)
    }

    @Test fun receivedMessageTopsTheListWithItsBadgeAndOpensTheChat() {
        // The connection is stopped before the screen appears, so the offline banner shows first.
        // A local conversation with vera_v exists before Борис writes, so the row order can be
        // checked.
        me.connection.stop()
        runBlocking { me.messenger.openConversation(Profile("someone", "vera_v")) }
        show()
        shows("Нет связи с сервером")
        me.connection.start()
        receive("Привет, это Борис")
        shows("Привет, это Борис")
        compose.onNodeWithText("Нет связи с сервером").assertDoesNotExist()
        compose.onNodeWithText("1").assertExists()
        // A smaller top bound means higher on screen, so the newest chat must sit above the older
        // one.
        assertTrue(
            compose.onNodeWithText("Борис").getUnclippedBoundsInRoot().top <
                compose.onNodeWithText("@vera_v").getUnclippedBoundsInRoot().top,
        )
        compose.onNodeWithText("Борис").performClick()
        assertEquals(peerId, opened)
    }

    @Test fun deletingForBothClearsThePeersChatToo() {
        show()
        receive("Удалим?")
        shows("Удалим?")
        // A long press on the preview offers deletion. Choosing both sides must empty my list and
        // remove the peer's conversation with me too.
        compose.onNodeWithText("Удалим?").performTouchInput { longClick() }
        compose.onNodeWithText("У обоих").performClick()
        shows("Пока нет переписок")
        until { runBlocking { peer.chat.conversation(meId) == null } }
    }

    @Test fun logoutFromTheMenuEndsTheSession() {
        show()
        compose.onNodeWithContentDescription("Ещё").performClick()
        compose.onNodeWithText("Выйти").performClick()
        shows("Выйти из чатов?")
        // onNodeWithText needs exactly one match, so here only the dialog's confirm button may
        // carry this text.
        compose.onNodeWithText("Выйти").performClick()
        until { loggedOut }
        assertNull(me.secrets.session.value)
    }
}
