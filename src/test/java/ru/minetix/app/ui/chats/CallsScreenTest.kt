/*
 * The call log as the Calls tab shows it, from the calls table joined with the conversations:
 * the peer's name, a missed call marked as such, the talk time of an answered one; a tap opens the
 * chat with that peer.
 */
package ru.minetix.app.ui.chats

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.db.CallEntity
import ru.minetix.app.db.CallResult
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.di.AppModule
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore
import ru.minetix.stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class CallsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun logNamesThePeerMarksTheMissedCallAndOpensTheChat() {
        AndroidKeyStoreProvider.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val chat = AppModule.database(ctx, SecretStore(ctx, KeystoreCrypto())).chat()
        runBlocking {
            chat.putConversation(ConversationEntity("ann-id", "ann", lastAt = 1))
            chat.putCall(CallEntity("1", "ann-id", false, false, 1_000, 0, CallResult.MISSED))
            chat.putCall(CallEntity("2", "ann-id", true, true, 2_000, 65, CallResult.ANSWERED))
        }
        var opened: String? = null
        compose.setContent { CallsScreen(CallsViewModel(chat), null) { opened = it } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("@ann").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Пропущенный").assertExists()
        compose.onNodeWithText("Исходящий · 1:05").performClick()
        assertEquals("ann-id", opened)
    }
}
