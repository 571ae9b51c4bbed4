/*
 * MinetixApi against the stand-in server, through the OkHttp set-up that di/AppModule.api builds
 * (built the same way here while AppModule does not compile yet): a plain client, and an authorized
 * one with AuthInterceptor and a TokenAuthenticator that refreshes through api.refreshBlocking.
 */
package ru.minetix.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.minetix.stubs.server.StandInServer

class MinetixApiTest {
    private var skew = 0L
    private val server = StandInServer(now = { System.currentTimeMillis() + skew }).start()
    private val store = Store()
    private val api = connect(store)

    /** Tokens kept in memory, in place of SecretStore (not in the build yet). */
    private class Store : TokenProvider {
        var tokens: Tokens? = null
        var ended = false
        override fun current() = tokens
        override fun update(tokens: Tokens) { this.tokens = tokens }
        override fun sessionEnded() { tokens = null; ended = true }
    }

    /**
     * The authorized client is derived from base through newBuilder, so it keeps base's timeouts.
     * Its authenticator calls api.refreshBlocking with the refresh token.
     */
    private fun connect(store: TokenProvider, url: String = server.url): MinetixApi {
        val base = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build()
        // lateinit breaks the cycle: the authenticator needs api, and api needs the client built
        // with that authenticator. The lambda reads api only when a refresh happens, after api is
        // assigned.
        lateinit var api: MinetixApi
        val authed = base.newBuilder().addInterceptor(AuthInterceptor(store))
            .authenticator(TokenAuthenticator(store) { rt -> api.refreshBlocking(rt) }).build()
        api = MinetixApi(url, base, authed)
        return api
    }

    /** Registers [e164] with the code its SMS carried, as the app's registration does. */
    private suspend fun register(e164: String, store: Store = this.store, api: MinetixApi = this.api, registrationId: Int = 7): DeviceRegistered {
        val challenge = api.requestOtp(e164)
        // Fails with a NullPointerException if the server logged no code for this number.
        val verified = api.verifyOtp(challenge.challengeId, server.sms.lastCode(e164)!!)
        val key = SignedPreKeyDto(1, "AAAA", "AAAA")
        return api.registerDevice(
            DeviceRegistrationBody(
                registrationToken = verified.registrationToken, registrationId = registrationId, identityKey = "BQ==",
                signedPreKey = key, kyberLastResort = key, oneTimePreKeys = listOf(PreKeyDto(2, "AAAA")), oneTimeKyberPreKeys = listOf(key),
            ),
        ).also { store.tokens = it.tokens }
    }

    /**
     * Runs the suspend call inside runBlocking within assertThrows and returns the exception typed
     * as T. reified lets T::class.java name the expected class.
     */
    private inline fun <reified T : Throwable> fails(crossinline call: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { call() } }

    @After fun stop() = server.stop()

    @Test fun anExpiredAccessTokenIsRefreshedAndTheCallRepeated() = runBlocking {
        val first = register("+79990000001").tokens
        // Twenty minutes ahead on the server's clock, the access token from registration is
        // expected to be rejected.
        skew = 20 * 60_000L
        // ecCount of 1 matches the single one-time pre key uploaded in register. The call succeeds
        // only after the authenticator refreshed and retried.
        assertEquals(1, api.keyStatus().ecCount)
        assertNotEquals(first, store.tokens)
        assertFalse(store.ended)
    }

    @Test fun aRefusedRefreshEndsTheSession() = runBlocking {
        register("+79990000002")
        // The number registered again elsewhere, and that phone ends this one's session.
        val other = Store()
        val otherApi = connect(other)
        // The same number registered through a second client and store, so the account now has two
        // sessions.
        register("+79990000002", other, otherApi)
        // single throws unless exactly one session is not the caller's own, here the first
        // registration's.
        otherApi.revokeSession(otherApi.sessions().single { !it.current }.id)
        // The first client's refresh is refused, so the call surfaces as a 401 and the store is
        // told the session ended.
        assertEquals(401, fails<ApiException> { api.keyStatus() }.status)
        assertTrue(store.ended)
    }

    @Test fun errorBodiesAndDeadServers() = runBlocking {
        val challenge = api.requestOtp("+79990000003")
        // Picks whichever of two codes differs from the real one, so the attempt is always wrong.
        val wrong = if (server.sms.lastCode("+79990000003") == "000000") "111111" else "000000"
        val e = fails<ApiException> { api.verifyOtp(challenge.challengeId, wrong) }
        // One wrong attempt leaves 2.
        assertEquals(listOf(400, 2), listOf(e.status, e.attemptsLeft))
        assertEquals("invalid_code" to "Неверный код", e.code to e.message)

        // Starting then stopping a server gives a URL where nothing listens.
        val dead = StandInServer().start().also { it.stop() }.url
        val down = fails<NetworkException> { connect(store, dead).config() }
        // Widening to Throwable lets the is check compile whatever NetworkException's declared
        // supertype is. The assertion requires that it is not an IOException.
        assertFalse((down as Throwable) is IOException)
    }

    @Test fun messagesGoToTheRecipientsCurrentDevicesAndLeaveTheQueueOnAck() = runBlocking {
        val alice = register("+79990000004")
        val bobStore = Store()
        val bobApi = connect(bobStore)
        val bob = register("+79990000005", bobStore, bobApi, registrationId = 42)
        // One message for a single device of the recipient, with the registration id the sender
        // believes it has.
        fun to(device: Int, registrationId: Int) = OutgoingMessages("g1", listOf(OutgoingMessage(device, registrationId, 1, "AAAA")))

        // Bob registered only device 1, so addressing device 2 gives 409 with 1 missing and 2
        // extra.
        val mismatch = fails<ApiException> { api.sendMessages(bob.accountId, to(2, 42)) }
        assertEquals(listOf(409, 1, 2), listOf(mismatch.status) + mismatch.missingDevices + mismatch.extraDevices)
        // Right device but registration id 41 instead of Bob's 42 gives 410 naming device 1 as
        // stale.
        val stale = fails<ApiException> { api.sendMessages(bob.accountId, to(1, 41)) }
        assertEquals(listOf(410, 1), listOf(stale.status) + stale.staleDevices)

        api.sendMessages(bob.accountId, to(1, 42))
        // A null argument asks for the queue from its start. The one envelope must name Alice as
        // the sender.
        val page = bobApi.queue(null)
        assertEquals(alice.accountId, page.envelopes.single().sourceAccountId)
        bobApi.ack(page.envelopes.map { it.guid })
        // Acknowledged envelopes leave the queue, so a second read is empty.
        assertTrue(bobApi.queue(null).envelopes.isEmpty())
    }
}
