/*
 * Attachments as di/AppModule builds it (context, MinetixApi with the authorized client, the
 * database's ChatDao), against the stand-in server, with an account registered the way the app
 * registers one. Files are picked through the app's FileProvider, as a picker hands a content URI.
 */
package ru.minetix.app.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.di.AppModule
import ru.minetix.app.net.AuthInterceptor
import ru.minetix.app.net.DeviceRegistrationBody
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.PreKeyDto
import ru.minetix.app.net.SignedPreKeyDto
import ru.minetix.app.net.TokenAuthenticator
import ru.minetix.app.secure.KeystoreCrypto
import ru.minetix.app.secure.SecretStore
import ru.minetix.app.secure.Session
import ru.minetix.stubs.AndroidKeyStoreProvider
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val server = StandInServer(mode = "simple").start()
    private val secrets = SecretStore(ctx, KeystoreCrypto().also { AndroidKeyStoreProvider.install() })
    private val chat = AppModule.database(ctx, secrets).chat()
    private val attachments: Attachments

    init {
        val base = OkHttpClient()
        lateinit var api: MinetixApi
        val authed = base.newBuilder().addInterceptor(AuthInterceptor(secrets))
            .authenticator(TokenAuthenticator(secrets) { rt -> api.refreshBlocking(rt) }).build()
        api = MinetixApi(server.url, base, authed)
        attachments = Attachments(ctx, api, chat)
        runBlocking {
            val token = api.simpleRegister("+79990000020", "anna").registrationToken
            val key = SignedPreKeyDto(1, "AAAA", "AAAA")
            val reg = api.registerDevice(DeviceRegistrationBody(token, null, 7, "BQ==", key, key, listOf(PreKeyDto(2, "AAAA")), listOf(key)))
            secrets.saveSession(Session(reg.accountId, reg.deviceId, "+79990000020", "Аня", reg.tokens))
        }
    }

    @After fun stop() = server.stop()

    /** FileProvider keeps each authority's roots in a static cache; each test has its own data dir. */
    @Before fun freshProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A file the user picks, as a content URI; [bytes] null makes a sparse file of [size]. */
    private fun pick(name: String, bytes: ByteArray?, size: Long = 0): Uri {
        val f = File(ctx.filesDir, "attachments/picked/$name").apply { parentFile!!.mkdirs() }
        if (bytes != null) f.writeBytes(bytes) else RandomAccessFile(f, "rw").use { it.setLength(size) }
        return FileProvider.getUriForFile(ctx, "ru.minetix.app.files", f)
    }

    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    @Test fun fileGoesUpAndComesBackToTheReceiverByDigest() = runBlocking {
        val plain = Random.nextBytes(300_000)
        val prepared = attachments.prepare(pick("отчёт.pdf", plain), "a1")
        assertEquals("отчёт.pdf" to 300_000L, prepared.fileName to prepared.size)
        val sent = attachments.upload(prepared) {}
        assertEquals(AttachmentState.UPLOADED, sent.state)
        // The receiver's row holds only the pointer fields, under its own message id.
        val pointer = sent.copy(messageId = "b1", localPath = null, state = AttachmentState.REMOTE)
        val got = attachments.download(pointer) {}
        assertEquals(AttachmentState.DONE, got.state)
        val view = attachments.viewIntent(got)!!
        val back = ctx.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() }
        assertArrayEquals(sha(plain), sha(back))
    }

    @Test fun interruptedUploadResumesFromTheServersState() = runBlocking {
        val prepared = attachments.prepare(pick("video.bin", Random.nextBytes(1_500_000)), "a2")
        lateinit var job: Job
        // The first 1 MiB chunk lands, then the sending coroutine is cancelled (screen gone, process killed).
        job = launch { attachments.upload(prepared) { if (it < 100) job.cancel() } }
        job.join()
        val stored = chat.attachment("a2")!!
        val progress = mutableListOf<Int>()
        val sent = attachments.upload(stored) { progress += it }
        assertEquals(stored.cdnKey, sent.cdnKey)
        assertEquals(listOf(100), progress) // only the missing tail went out
        assertTrue(attachments.api.uploadState(sent.cdnKey!!).complete)
    }

    @Test fun interruptedDownloadResumesFromThePartialFile() = runBlocking {
        val plain = Random.nextBytes(1_500_000)
        val sent = attachments.upload(attachments.prepare(pick("video.bin", plain), "a4")) {}
        val pointer = sent.copy(messageId = "b4", localPath = null, state = AttachmentState.REMOTE)
        // The process dies halfway through the stream.
        assertThrows(IllegalStateException::class.java) { runBlocking { attachments.download(pointer) { check(it < 50) } } }
        val progress = mutableListOf<Int>()
        val got = attachments.download(pointer) { progress += it }
        assertTrue(progress.toString(), progress.first() >= 50) // only the rest came
        assertArrayEquals(sha(plain), sha(File(got.localPath!!).readBytes()))
    }

    @Test fun fileOverTheLimitIsRefusedAndLeavesNothing() {
        val e = assertThrows(TooLargeException::class.java) {
            runBlocking { attachments.prepare(pick("big.iso", null, 201L * 1024 * 1024), "a3") }
        }
        assertEquals(200, e.limitMb)
        assertTrue(attachments.dirFor("a3").list()!!.isEmpty())
    }
}
