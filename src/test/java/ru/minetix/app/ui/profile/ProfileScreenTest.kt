/*
 * The profile tab (ProfileScreen over ProfileViewModel) against the stand-in server: what is saved
 * there is what a peer, holding the profile key from a message, decrypts.
 */
package ru.minetix.app.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.ui.Answers
import ru.minetix.app.ui.register
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ProfileScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StandInServer().start()
    private val me = TestDevice(server)
    private val peer = TestDevice.other(server, "peer")
    private val meId = me.register(server, "+79161234567", "Аня")
    private val peerId = peer.register(server, "+79167654321", "Борис")

    @After fun stop() = server.stop()

    /**
     * Provides the answers as the LocalActivityResultRegistryOwner, so the photo picker's launch
     * gets the lambda's result; the default cancels.
     */
    private fun show(answers: Answers = Answers { Activity.RESULT_CANCELED to null }) = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides answers) {
            ProfileScreen(ProfileViewModel(me.api, me.secrets, me.signal, me.ctx), null)
        }
    }

    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A message to the peer carries my profile key; the peer then reads my profile from the server. */
    private fun writeToPeer() = runBlocking {
        me.messenger.openConversation(me.api.profile(peerId))
        me.messenger.sendText(peerId, "Привет")
    }

    @Test fun savedNameReachesThePeerAndTheSavedNicknameGivesMyQr() {
        show()
        // Seeing the registered +79161234567 in grouped form means the profile has loaded before
        // the fields are edited.
        shows("+7 916 123-45-67")
        // Text fields are found by their label, and their whole text is replaced.
        compose.onNodeWithText("Имя").performTextReplacement("Анна Каренина")
        compose.onNodeWithText("Никнейм").performTextReplacement("anna_k")
        compose.onNodeWithText("Сохранить").performClick()
        shows("Сохранено")
        // Saving updates the local session; the peer's copy is checked after writeToPeer below.
        assertEquals("Анна Каренина", me.secrets.session.value!!.name)
        writeToPeer()
        // Polls until the peer's stored conversation carries the new display name.
        until { runBlocking { peer.chat.conversation(meId) }?.displayName == "Анна Каренина" }

        // The QR view shows the saved nickname with an @ in front.
        compose.onNodeWithText("Мой QR-код").performClick()
        shows("@anna_k")
    }

    /** Native graphics decode the photo through ImageDecoder, the branch the app takes on SDK 35. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun photoIsSetForThePeerAndRemoved() {
        // A 640 by 480 PNG is written to the cache dir, and the picker's answer hands back its
        // file uri.
        val photo = File(me.ctx.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        show(Answers { Activity.RESULT_OK to Intent().setData(Uri.fromFile(photo)) })
        compose.onNodeWithText("Добавить фото").performClick()
        // Picking the photo uploads it straight away; no save step is needed.
        shows("Фото обновлено")
        writeToPeer()
        until { runBlocking { peer.chat.conversation(meId) }?.avatar != null }
        val seen = runBlocking { peer.chat.conversation(meId) }!!.avatar!!
        // The peer sees an image 256 pixels wide, so the 640-pixel upload was scaled down on the
        // way.
        assertEquals(256, BitmapFactory.decodeByteArray(seen, 0, seen.size).width)

        compose.onNodeWithText("Удалить фото").performClick()
        shows("Фото удалено")
        // No new message follows the removal, so the peer refreshes my profile itself and then
        // holds no avatar.
        runBlocking { peer.messenger.refreshProfile(meId) }
        assertEquals(null, runBlocking { peer.chat.conversation(meId) }?.avatar)
    }
}
