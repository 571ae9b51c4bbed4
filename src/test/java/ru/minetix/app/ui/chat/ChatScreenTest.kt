/*
 * The chat and safety number screens under Robolectric, on two installations with accounts on the
 * stand-in server: Anna's shows the screens, Boris's is the peer.
 */
package ru.minetix.app.ui.chat

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minetix.app.calls.CallManager
import ru.minetix.app.db.MessageStatus
import ru.minetix.app.di.TestDevice
import ru.minetix.app.media.VoicePlayer
import ru.minetix.app.media.VoiceRecorder
import ru.minetix.core.designsystem.MinetixTheme
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()

    private val server = StandInServer().start()
    private val anna = TestDevice(server)
    private val boris = TestDevice.other(server, "boris")
    private val annaId = anna.register("+79990000011", "Анна")
    private val borisId = boris.register("+79990000012", "Борис")

    /**
     * Requests an SMS code, reads it from the server's log and finishes registration, returning
     * the new account id.
     */
    private fun TestDevice.register(e164: String, name: String) = runBlocking {
        val c = registration.requestCode(e164)
        val v = registration.verify(c.challengeId, server.sms.lastCode(e164)!!)
        registration.register(e164, v.registrationToken, name, null).accountId
    }

    /**
     * Builds the chat view model by hand from the device's own objects. The peer id goes in
     * through SavedStateHandle under the key peerId.
     */
    private fun TestDevice.chatWith(peerId: String) = ChatViewModel(
        SavedStateHandle(mapOf("peerId" to peerId)), chat, messenger, secrets, notifier, attachments,
        VoicePlayer(ctx), VoiceRecorder(ctx), CallManager(ctx, messenger, api, chat, connection, scope), api, scope,
    )

    @After fun stop() = server.stop()

    // The main looper runs too: the view model's own coroutines (receipts, typing) resume there.
    private fun until(what: String, check: suspend () -> Boolean) = compose.waitUntil(what, 30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { check() }
    }

    /**
     * Counts the nodes showing exactly this text in the composed tree.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun shows(text: String) = until(text) { count(text) > 0 }

    private fun open(vm: ChatViewModel) = compose.setContent {
        MinetixTheme { ChatScreen(vm, onBack = {}, onSafetyNumber = {}) }
    }

    @Test fun openingAChatReadsItAndATextSentThereReachesThePeer() {
        // Boris writes before Anna's chat exists on screen, so the message first shows as one
        // unread.
        runBlocking { boris.messenger.sendText(annaId, "Привет, Анна") }
        until("unread at Anna") { anna.chat.conversation(borisId)?.unread == 1 }

        open(anna.chatWith(borisId))
        shows("Привет, Анна")
        // Opening the chat marks it read at Anna. Boris then sees his message with READ status,
        // which only a read receipt can set.
        until("read") { anna.chat.conversation(borisId)?.unread == 0 }
        until("read receipt at Boris") { boris.chat.messages(annaId, 10).first().single().status == MessageStatus.READ }

        // The text field is found as the node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("Привет, Борис")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Boris must hold Anna's text as an incoming message.
        until("received by Boris") { boris.chat.messages(annaId, 10).first().any { it.text == "Привет, Борис" && !it.outgoing } }
        // Anna's own message gets its delivered mark once Boris's client acknowledges it.
        until("delivered tick") { compose.onAllNodes(hasContentDescription("Доставлено")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aReplyQuotesTheMessageAndAReactionReachesThePeer() {
        runBlocking { boris.messenger.sendText(annaId, "Встречаемся в шесть?") }
        until("at Anna") { anna.chat.messages(borisId, 10).first().isNotEmpty() }
        // The id of Boris's message, which the reaction and the reply must point to.
        val original = runBlocking { anna.chat.messages(borisId, 10).first().single() }
        open(anna.chatWith(borisId))

        // A long press opens the message's action menu, with reactions and Reply.
        compose.onNodeWithText("Встречаемся в шесть?").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Реакция 👍").performClick()
        // The reaction must reach Boris on the original message, with Anna as its author.
        until("reaction at Boris") { boris.chat.reactions(annaId).first().any { it.messageId == original.id && it.emoji == "👍" && it.author == annaId } }

        compose.onNodeWithText("Встречаемся в шесть?").performTouchInput { longClick() }
        compose.onNodeWithText("Ответить").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Да")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // The reply must reach Boris quoting the original message by its id.
        until("reply at Boris") { boris.chat.messages(annaId, 10).first().any { it.text == "Да" && it.quoteId == original.id } }
    }

    @Test fun theSafetyNumberMatchesThePeersAndConfirmingClearsTheBanner() {
        runBlocking { boris.messenger.sendText(annaId, "Ключ новый") }
        until("at Anna") { anna.chat.conversation(borisId) != null }
        // The store flags a changed key of the peer (SignalStore's callback in AppModule).
        runBlocking { anna.chat.setIdentityChanged(borisId, 1) }
        val chat = anna.chatWith(borisId)
        // Switches the composed content between the chat and the safety screen. The banner's
        // callback sets it true, and the safety screen's trailing lambda sets it back to false.
        val safety = mutableStateOf(false)
        compose.setContent {
            MinetixTheme {
                if (safety.value) SafetyScreen(SafetyViewModel(SavedStateHandle(mapOf("peerId" to borisId)), anna.messenger)) { safety.value = false }
                else ChatScreen(chat, onBack = {}, onSafetyNumber = { safety.value = true })
            }
        }
        val banner = "Ключ безопасности собеседника изменился — нажмите, чтобы проверить"
        shows(banner)
        compose.onNodeWithText(banner).performClick()

        val number = runBlocking { boris.messenger.safetyNumber(annaId)!! }
        // Boris's number must be shown on Anna's screen: groups of 5 characters, 4 groups a line,
        // two spaces between groups. 40 characters would make 8 groups on 2 lines.
        shows(number.chunked(5).chunked(4).joinToString("\n") { it.joinToString("  ") })
        compose.onNodeWithText("Подтвердить").performClick()
        // Confirming must both return to the chat and remove the banner.
        until("banner gone") { count(banner) == 0 && !safety.value }
        // The stored flag is cleared as well as the banner.
        assertEquals(0, runBlocking { anna.chat.conversation(borisId)!!.identityChanged })
    }
}
