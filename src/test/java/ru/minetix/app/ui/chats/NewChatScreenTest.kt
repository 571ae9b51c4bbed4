/*
 * Starting a chat on NewChatScreen (over NewChatViewModel) with an account on the stand-in server:
 * by phone number, by a scanned profile QR, from the phone book; and the invitation.
 */
package ru.minetix.app.ui.chats

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.journeyapps.barcodescanner.ScanContract
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.minetix.app.di.AppModule
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.ui.Answers
import ru.minetix.app.ui.common.ProfileLink
import ru.minetix.app.ui.register
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class NewChatScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StandInServer().start()
    /**
     * Only the peer's account id is kept; its device serves just to register Борис with the
     * nickname boris_p.
     */
    private val me = TestDevice(server).also { it.register(server, "+79161234567", "Аня") }
    private val peerId = TestDevice.other(server, "peer").register(server, "+79167654321", "Борис", nickname = "boris_p")
    private var opened: String? = null

    @After fun stop() = server.stop()

    /**
     * The answers object becomes the LocalActivityResultRegistryOwner. Launchers the screen
     * registers, for the scanner or the contacts permission, then get the lambda's result code and
     * intent instead of starting an activity. By default every launch is cancelled.
     */
    private fun show(answers: Answers = Answers { Activity.RESULT_CANCELED to null }) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides answers) {
            NewChatScreen(NewChatViewModel(me.api, me.messenger, me.secrets, AppModule.contacts(me.ctx, me.api, me.secrets)), onBack = {}, onOpen = { opened = it })
        }
    }

    /**
     * Waits up to 15 seconds for the text, then clicks it; onNodeWithText fails when more than one
     * node matches.
     */
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /** The chat opened is the peer's, with a conversation stored for it. */
    private fun openedPeer(): String? {
        until { opened != null }
        assertEquals(peerId, opened)
        // Gives null when no conversation was stored for the peer, which then fails the caller's
        // nickname check.
        return runBlocking { me.chat.conversation(peerId) }?.nickname
    }

    @Test fun phoneNumberSearchOpensTheChat() {
        show()
        // Typed in the domestic 8 form; it must resolve to the peer's +79167654321 for the search
        // to find Борис.
        compose.onNodeWithText("Ник или номер телефона").performTextInput("8 (916) 765-43-21")
        tap("Найти")
        tap("Написать")
        assertEquals("boris_p", openedPeer())
    }

    @Test fun scannedProfileQrOpensTheChat() {
        // The scanner's answer carries the profile link under Intents.Scan.RESULT, the extra the
        // scan contract reads its text from.
        show(Answers { Activity.RESULT_OK to Intent().putExtra(Intents.Scan.RESULT, ProfileLink.forNickname("boris_p")) })
        tap("Сканировать QR")
        tap("Написать")
        assertEquals("boris_p", openedPeer())
    }

    @Test fun phoneBookContactFoundOnTheServerOpensTheChat() {
        // There are two rows: Борис, with the peer's number in the 8 form, and a number with no
        // account on the server, since only the two numbers above are registered.
        PhoneBook.rows = listOf("Борис Петров" to "8 (916) 765-43-21", "Мама" to "+7 900 000-00-00")
        // Registered under the contacts authority, so contact queries made through the content
        // resolver reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        show(Answers { contract ->
            assertTrue(contract is ActivityResultContracts.RequestPermission)
            // The permission is granted in Robolectric too, so later permission checks pass. The
            // lambda then returns the grant array that RequestPermission reads its result from.
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.READ_CONTACTS)
            Activity.RESULT_OK to Intent().putExtra(
                ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
                intArrayOf(PackageManager.PERMISSION_GRANTED),
            )
        })
        tap("Разрешить доступ к контактам")
        tap("Борис Петров")
        assertEquals("boris_p", openedPeer())
        // The stored name is the phone-book entry, not the name Борис registered with.
        assertEquals("Борис Петров", runBlocking { me.chat.conversation(peerId) }?.displayName)
    }

    @Test fun inviteSharesTheDownloadLink() {
        show()
        tap("Пригласить в ШЁПОТ")
        // The share goes out as a chooser wrapping an ACTION_SEND intent whose text holds the
        // download link.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://downloads.example/download/minetix.apk"))
    }

    /** The phone book: the contacts provider's phone rows (name, number). */
    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, selection, arguments and order and returns every row. Each row fills
         * the projection's columns with name then number, and addRow throws unless the projection
         * has exactly two columns.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        /**
         * Kept in the companion because Robolectric creates the provider itself; tests set it
         * before registering the provider.
         */
        companion object { var rows = emptyList<Pair<String, String>>() }
    }
}
