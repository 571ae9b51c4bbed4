/*
 * Encrypts a byte stream of known length into a file, getting back a key, a digest and a size, and
 * decrypts that file into a stream given the same three values and the plaintext length. The round
 * trip checks that the file length equals ciphertextSize of the plaintext length. The other test
 * shows that one changed key byte or one flipped ciphertext bit raises CorruptAttachmentException.
 */
package ru.minetix.app.media

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AttachmentCipherTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun encrypt(plain: ByteArray): Pair<File, AttachmentCipher.Encrypted> {
        val f = tmp.newFile()
        // Each call writes to a fresh file in the rule's temporary folder, so tests never share
        // ciphertext.
        return f to AttachmentCipher.encrypt(plain.inputStream(), plain.size.toLong(), f)
    }

    @Test fun roundTripKeepsBytesAndHidesSize() {
        val plain = Random.nextBytes(200_000)
        val (f, enc) = encrypt(plain)
        // The file length is computed from the plaintext length alone, here 200000 bytes.
        assertEquals(AttachmentCipher.ciphertextSize(plain.size.toLong()), f.length())
        assertEquals(f.length(), enc.size)
        val out = ByteArrayOutputStream()
        AttachmentCipher.decrypt(f, enc.key, enc.digest, plain.size.toLong(), out)
        assertArrayEquals(plain, out.toByteArray())
    }

    @Test fun changedByteOrWrongKeyIsRejected() {
        val plain = Random.nextBytes(1000)
        val (f, enc) = encrypt(plain)
        // Only byte 40 of a copied key is changed, so the file and digest stay valid.
        val wrongKey = enc.key.copyOf().also { it[40] = (it[40] + 1).toByte() }
        assertThrows(CorruptAttachmentException::class.java) {
            AttachmentCipher.decrypt(f, wrongKey, enc.digest, 1000, ByteArrayOutputStream())
        }
        // Reads the byte at offset 20, then writes it back with its low bit flipped, while the
        // correct key is kept.
        RandomAccessFile(f, "rw").use { val b = it.run { seek(20); read() }; it.seek(20); it.write(b xor 1) }
        assertThrows(CorruptAttachmentException::class.java) {
            AttachmentCipher.decrypt(f, enc.key, enc.digest, 1000, ByteArrayOutputStream())
        }
    }
}
