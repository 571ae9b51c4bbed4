/*
 * Runs two libsignal parties, each with its own Room database opened through AppModule, keys made
 * by LibsignalKeyFactory and stored as registration stores them, and a SignalStore over that
 * database's signal DAO. One party processes the other's PreKeyBundle with SessionBuilder, and
 * then SessionCipher encrypts and decrypts through the stores in both directions. The second test
 * gives the same account a fresh database and new keys. When that changed identity reaches the
 * receiving store, its callback launches a coroutine that sets the conversation's identityChanged
 * flag.
 */
package ru.minetix.app.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.PreKeyBundle
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.db.KyberPreKeyEntity
import ru.minetix.app.db.LocalIdentityEntity
import ru.minetix.app.db.PreKeyEntity
import ru.minetix.app.db.SignedPreKeyEntity
import ru.minetix.app.di.AppModule
import ru.minetix.app.di.TestDevice
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore
import ru.minetix.stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SignalStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Lazy so the stub keystore provider is installed before the first SecretStore is built; both
     * devices in a test share this one instance.
     */
    private val secrets by lazy { AndroidKeyStoreProvider.install(); SecretStore(ctx, KeystoreCrypto()) }

    /** One device: its own database, keys stored as at registration, the store as AppModule wires it. */
    private inner class Device(val account: String, file: String, scope: CoroutineScope) {
        /**
         * Install points the database at a file of its own under the cache dir, so two devices in
         * one test never share rows.
         */
        val db = AppModule.database(TestDevice.Install(ctx, File(ctx.cacheDir, file)), secrets)
        /**
         * The identity-change callback launches on the test's scope, so the flag write runs after
         * the receive that caused it, and runBlocking waits for that child before the test
         * returns.
         */
        val store = SignalStore(db.signal()) { peer -> scope.launch { db.chat().setIdentityChanged(peer, 1) } }
        /**
         * Two one-time EC prekeys and two Kyber prekeys are made, so bundle takes i as 0 or 1.
         */
        val keys = LibsignalKeyFactory().generate(preKeys = 2, kyberPreKeys = 2)

        init {
            runBlocking {
                // replaceAll stores the identity, the signed prekey, both one-time prekeys and
                // both Kyber prekeys. The last-resort Kyber key is appended with its flag set to
                // true.
                db.keys().replaceAll(
                    LocalIdentityEntity(0, keys.identityKeyPair, keys.registrationId, keys.profileKey, 0),
                    SignedPreKeyEntity(keys.signedPreKeyRecord.id, keys.signedPreKeyRecord.record, 0),
                    keys.preKeyRecords.map { PreKeyEntity(it.id, it.record) },
                    keys.kyberPreKeyRecords.map { KyberPreKeyEntity(it.id, it.record, false, 0) } +
                        KyberPreKeyEntity(keys.kyberLastResortRecord.id, keys.kyberLastResortRecord.record, true, 0),
                )
            }
        }

        /**
         * The bundle advertises device 1 and the i-th EC and Kyber one-time prekeys, so a second
         * sender using bundle(1) consumes different keys than one using bundle(0); the !! fails if
         * a signature was not generated.
         */
        fun bundle(i: Int = 0) = PreKeyBundle(
            keys.registrationId, 1,
            keys.preKeys[i].id, ECPublicKey(keys.preKeys[i].publicKey),
            keys.signedPreKey.id, ECPublicKey(keys.signedPreKey.publicKey), keys.signedPreKey.signature!!,
            IdentityKey(keys.identityPublic),
            keys.kyberPreKeys[i].id, KEMPublicKey(keys.kyberPreKeys[i].publicKey), keys.kyberPreKeys[i].signature!!,
        )

        /**
         * Every session here is with device 1 of the peer's account name, matching the device id
         * the bundle advertises.
         */
        fun send(to: Device, text: String): CiphertextMessage =
            SessionCipher(store, address(to.account, 1)).encrypt(text.toByteArray())

        fun receive(from: Device, m: CiphertextMessage): String {
            val cipher = SessionCipher(store, address(from.account, 1))
            // A session's first message is PREKEY_TYPE and must be parsed as a
            // PreKeySignalMessage, and later ones as a SignalMessage. Choosing by type lets one
            // helper receive both.
            val plain = if (m.type == CiphertextMessage.PREKEY_TYPE) cipher.decrypt(PreKeySignalMessage(m.serialize()))
            else cipher.decrypt(SignalMessage(m.serialize()))
            return String(plain)
        }
    }

    @Test fun twoStoresBuildASessionAndExchangeMessages() = runBlocking(Dispatchers.IO) {
        val alice = Device("alice", "alice.db", this)
        val bob = Device("bob", "bob.db", this)
        // Only alice's store learns bob's bundle here; bob has no session until he decrypts the
        // first PreKey message.
        SessionBuilder(alice.store, address("bob", 1)).process(bob.bundle())
        // Device 1, the primary device, is where outgoing messages go.
        assertEquals(listOf(1), alice.store.devicesWithSessions("bob"))

        val first = alice.send(bob, "привет")
        assertEquals(CiphertextMessage.PREKEY_TYPE, first.type)
        assertEquals("привет", bob.receive(alice, first))
        // Once bob has replied, alice's next message is an ordinary SignalMessage, and receive
        // takes the other branch for it.
        assertEquals("ответ", alice.receive(bob, bob.send(alice, "ответ")))
        assertEquals("ещё", bob.receive(alice, alice.send(bob, "ещё")))
        // Bob stored alice's identity key while decrypting her first message, and it serializes to
        // the bytes she generated.
        assertArrayEquals(alice.keys.identityPublic, bob.store.getIdentity(address("alice", 1))!!.serialize())
    }

    @Test fun aPeersNewIdentityFlagsTheConversation() = runBlocking(Dispatchers.IO) {
        val alice = Device("alice", "alice.db", this)
        alice.db.chat().putConversation(ConversationEntity("bob", "bob", lastAt = 1))
        // Both bobs use the account name "bob" but have new databases and keys, so on the second
        // pass alice sees a different identity for bob device 1. bundle(i) gives each of them its
        // own one-time prekeys of alice's.
        for ((i, file) in listOf("bob.db", "bob-reinstalled.db").withIndex()) {
            val bob = Device("bob", file, this)
            SessionBuilder(bob.store, address("alice", 1)).process(alice.bundle(i))
            assertEquals("hi", alice.receive(bob, bob.send(alice, "hi")))
            // After the first bob, whose identity alice had not seen before, the flag is still 0.
            if (i == 0) assertEquals(0, alice.db.chat().conversation("bob")!!.identityChanged)
        }
        // The flag is written by a coroutine the store's callback launched.
        withTimeout(5_000) { alice.db.chat().conversationFlow("bob").first { it!!.identityChanged == 1 } }
        // JUnit test methods must return void, so the block ends with Unit instead of the flow's
        // value.
        Unit
    }
}
