/*
 * Calls between installations on the stand-in server, each with CallManager as di/AppModule builds
 * it over the WebRTC stand-in: the callee rings, declining or answering ends or connects both
 * sides, a third caller meets a busy line (the busy reply coming before the offer's send returns
 * leaves no «Вызов…» and no ringback), hanging up ends both; a call nobody answers ends after
 * its minute on both sides, as missed for the callee.
 */
package ru.minetix.app.calls

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import ru.minetix.app.db.CallResult
import ru.minetix.app.di.AppModule
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.push.AppVisibility
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class CallManagerTest {
    private val server = StandInServer().start()

    /** An installation on screen (the link stays up between calls), signed in and online. */
    private inner class Phone(name: String, e164: String, interceptor: Interceptor? = null) {
        val device = if (name == "a") TestDevice(server) else TestDevice.other(server, name, interceptor)
        val calls = with(device) { AppModule.callManager(ctx, messenger, api, chat, connection, scope) }
        val id = runBlocking {
            val r = device.registration
            r.register(e164, r.verify(r.requestCode(e164).challengeId, server.sms.lastCode(e164)!!).registrationToken, name, null).accountId
        }
        init { device.connection.start() }
        val phase get() = calls.state.value.phase
        fun results() = runBlocking { device.chat.calls().first().map { it.result } }
        fun notifications(): List<Notification> =
            shadowOf(device.ctx.getSystemService(NotificationManager::class.java)).allNotifications
    }

    init { AppVisibility.foreground = true }

    @After fun stop() = server.stop()

    @Test fun declinedAnsweredBusyAndHungUp() {
        val a = Phone("a", "+79161234567")
        val b = Phone("b", "+79167654321")
        a.calls.startCall(b.id, video = false)
        until { b.phase == CallPhase.INCOMING }
        until { b.notifications().any { it.category == Notification.CATEGORY_CALL && it.fullScreenIntent != null } }
        b.calls.decline()
        until { a.results() == listOf(CallResult.DECLINED) && b.results() == listOf(CallResult.DECLINED) }
        until { !a.calls.inCall && !b.calls.inCall }

        a.calls.startCall(b.id, video = false)
        until { b.phase == CallPhase.INCOMING }
        b.calls.accept()
        until { a.phase == CallPhase.ACTIVE && b.phase == CallPhase.ACTIVE }
        // c's offer is answered busy before its send returns: the server's reply is held until then.
        lateinit var c: Phone
        c = Phone("c", "+79165550000") { chain ->
            chain.proceed(chain.request()).also {
                if (chain.request().method == "PUT" && chain.request().url.encodedPath.startsWith("/v1/messages/")) {
                    repeat(3_000) { if (c.phase == CallPhase.OUTGOING) Thread.sleep(10) }
                }
            }
        }
        val tones = ShadowToneGenerator.getPlayedTones().size
        c.calls.startCall(b.id, video = false)
        val shown = mutableSetOf<String?>()
        until { c.calls.state.value.also { if (it.phase == CallPhase.ENDED) shown.add(it.status) }.phase == CallPhase.IDLE }
        assertEquals(listOf(CallResult.BUSY), c.results())
        assertEquals(setOf("Собеседник разговаривает"), shown)
        assertEquals(tones, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(CallPhase.ACTIVE, b.phase)
        a.calls.hangup()
        until { a.results().first() == CallResult.ANSWERED && b.results().first() == CallResult.ANSWERED }
    }

    @Test fun callNobodyAnswersEndsOnBothSidesAfterAMinute() {
        val a = Phone("a", "+79161234567")
        val b = Phone("b", "+79167654321")
        a.calls.startCall(b.id, video = false)
        until { b.phase == CallPhase.INCOMING }
        Thread.sleep(60_000)
        until { a.results() == listOf(CallResult.CANCELLED) && b.results() == listOf(CallResult.MISSED) }
        until { !a.calls.inCall }
        assertEquals(1, runBlocking { b.device.chat.conversation(a.id)!!.unread })
        assertTrue(b.notifications().any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Пропущенный звонок" })
    }
}
