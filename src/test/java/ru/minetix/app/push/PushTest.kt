/*
 * Push and notifications between two installations and the stand-in server. The test plays
 * Google's push server: it hands PushService a new token and, when the messenger server pushes that
 * token, the push itself.
 */
package ru.minetix.app.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minetix.app.MainActivity
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.stubs.server.StandInServer

/**
 * Two installations share one server: me receives pushes and shows notifications, peer sends.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val server = StandInServer().start()
    private val me = TestDevice(server)
    private val peer = TestDevice.other(server, "peer")
    /**
     * The service is created directly, so its fields are filled through the generated members
     * injector with me's objects instead of by the framework.
     */
    private val service = PushService().also {
        PushService_MembersInjector.injectMessenger(it, me.messenger)
        PushService_MembersInjector.injectSecrets(it, me.secrets)
        PushService_MembersInjector.injectRegistrar(it, me.push)
        PushService_MembersInjector.injectConnection(it, me.connection)
    }
    /**
     * The shadow of the notification manager lets the test read the posted notifications and see
     * cancellations.
     */
    private val shown = shadowOf(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java),
    )

    @After fun stop() = server.stop()

    private fun TestDevice.register(e164: String, name: String) = runBlocking {
        val c = registration.requestCode(e164)
        val v = registration.verify(c.challengeId, server.sms.lastCode(e164)!!)
        registration.register(e164, v.registrationToken, name, null).accountId
    }

    @Test fun peerMessageInBackgroundIsPushedAndShownUntilLogoutUnbindsTheToken() {
        val meId = me.register("+79161234567", "Аня")
        val peerId = peer.register("+79167654321", "Борис")
        // Without this permission the test could not expect any notification to be posted.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // the app is in the background: no live link, the new token goes to the server
        me.connection.stop()
        service.onNewToken("fcm-token-1")
        // Waits until every child job in me's scope has finished, including the work started by
        // the new token.
        until { me.scope.coroutineContext.job.children.none { it.isActive } }
        me.notifier.start()
        // Waits until the server reports me offline to peer, so the next message cannot arrive
        // over a live link.
        until { runBlocking { !peer.api.presence(meId).online } }
        runBlocking {
            peer.messenger.openConversation(peer.api.profile(meId))
            peer.messenger.sendText(meId, "Привет")
        }
        // The server pushed the registered token exactly once for the message.
        assertEquals(listOf("fcm-token-1"), server.push.log)

        // the push drains the queue, and the message shows as a notification
        service.onMessageReceived(RemoteMessage.Builder("fcm").build())
        until { shown.allNotifications.isNotEmpty() }
        val n = shown.allNotifications.single()
        assertEquals("Борис", n.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Привет", n.extras.getString(NotificationCompat.EXTRA_TEXT))
        // Tapping the notification opens MainActivity with the sender's id as EXTRA_PEER.
        assertEquals(peerId, shadowOf(n.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_PEER))
        // Clearing by peer id removes that conversation's notification.
        me.notifier.clear(peerId)
        assertTrue(shown.allNotifications.isEmpty())

        // logging out unbinds the token and leaves nothing of the account
        me.prefs.readReceipts = false
        runBlocking { me.sessions.logout() }
        runBlocking { peer.messenger.sendText(meId, "Ты тут?") }
        // The log still holds a single entry: after logout the server no longer pushes to the
        // token.
        assertEquals(1, server.push.log.size)
        // The session, the identity key, the conversation and its messages are all gone after
        // logout.
        assertNull(me.secrets.session.value)
        assertTrue(me.prefs.readReceipts)
        runBlocking {
            assertNull(me.keys.identity())
            assertNull(me.chat.conversation(peerId))
            assertTrue(me.chat.messages(peerId, 100).first().isEmpty())
        }
    }

    /**
     * Same two accounts, but me is in the foreground with that peer's chat open.
     */
    @Test fun noNotificationForTheChatOnScreen() {
        me.register("+79161234567", "Аня")
        val peerId = peer.register("+79167654321", "Борис")
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        me.notifier.start()
        // AppVisibility.foreground is shared state, so the finally block resets it for the other
        // tests even when an assertion fails.
        AppVisibility.foreground = true
        me.messenger.openPeer.value = peerId
        try {
            runBlocking {
                peer.messenger.openConversation(peer.api.profile(me.secrets.session.value!!.accountId))
                peer.messenger.sendText(me.secrets.session.value!!.accountId, "Привет")
            }
            // Waits until the message reached me's conversation, which proves it was received.
            until { runBlocking { me.chat.conversation(peerId)?.lastText == "Привет" } }
            // Gives the notifier time to post before checking that nothing was posted.
            Thread.sleep(200)
            assertTrue(shown.allNotifications.isEmpty())
        } finally {
            AppVisibility.foreground = false
        }
    }
}
