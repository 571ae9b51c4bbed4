/*
 * Checks SecretStore and KeystoreCrypto against the keystore provider from the stubs, installed
 * before each test. One test writes a session, updated tokens and a database passphrase, then
 * reads them back through a second store over a copy of the files, as a new process would. The
 * other checks that a sealed blob opens only under the label it was sealed with and only while its
 * bytes are unchanged.
 */
package ru.minetix.app.secure

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.net.Tokens
import ru.minetix.stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class SecretStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = AndroidKeyStoreProvider.install()

    @Test fun keepsSessionAndPassphraseForTheNextStart() = runBlocking {
        val first = SecretStore(ctx, KeystoreCrypto())
        // The passphrase is read before the session is saved. The second store must return the
        // same bytes.
        val passphrase = first.databasePassphrase()
        val session = Session("acc", 1, "+79990000000", "Аня", Tokens("a1", "r1"))
        first.saveSession(session)
        // Only the tokens change, so the restored session is the saved one with the new tokens.
        first.update(Tokens("a2", "r2"))

        // A new process reads the files the last one wrote; DataStore allows one live store per
        // file in a process, so the second store sees a copy of them.
        val files = File(ctx.cacheDir, "next-start").also { ctx.filesDir.copyRecursively(it) }
        // getApplicationContext returns the wrapper itself, so a store that takes the application
        // context still reads the copied files.
        val next = object : ContextWrapper(ctx) {
            override fun getApplicationContext() = this
            override fun getFilesDir() = files
        }
        val second = SecretStore(next, KeystoreCrypto())
        assertEquals(session.copy(tokens = Tokens("a2", "r2")), second.session.value)
        assertArrayEquals(passphrase, second.databasePassphrase())
    }

    @Test fun keystoreCryptoRejectsOtherLabelOrChangedBytes() {
        val crypto = KeystoreCrypto()
        // The label passed here takes part in the authentication check on decrypt.
        val blob = crypto.encrypt("секрет".toByteArray(), "session")
        assertEquals("секрет", String(crypto.decrypt(blob, "session")))
        // Same bytes under another label fail authentication.
        assertThrows(AEADBadTagException::class.java) { crypto.decrypt(blob, "db_key") }
        // Adds 1 to the last byte, wrapping within the byte, so the blob no longer matches what
        // was sealed.
        blob[blob.size - 1] = (blob[blob.size - 1] + 1).toByte()
        assertThrows(AEADBadTagException::class.java) { crypto.decrypt(blob, "session") }
    }
}
