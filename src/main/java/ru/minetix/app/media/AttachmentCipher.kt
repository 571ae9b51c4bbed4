/*
 * Encrypts an attachment stream into a file laid out as a random IV, then AES-CBC ciphertext, then
 * an HMAC-SHA256 tag, and reverses the process. encrypt makes one pass, writing each block and
 * feeding it to the HMAC and a SHA-256 digest at the same time. decrypt makes two passes: first it
 * recomputes the digest and HMAC, then it decrypts only if both match. The plaintext is padded
 * with zeros to a stepped size from paddedSize, so the output length shows only the size bucket,
 * and ciphertextSize gives that length exactly. The key, digest and plain size from encrypt must
 * all be passed back to decrypt.
 */
package ru.minetix.app.media

import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow

/**
 * Шифрование файла вложения.
 *
 * Структура файла: IV (16) + AES-CBC(plaintext + нулевой паддинг до
 * `paddedSize(исходный размер)` + PKCS7) + HMAC (32).
 *
 * Размер файла в зашифрованном виде ступенчатый (квантование вверх): в 1.05^n,
 * минимум — 541 байт.
 *
 * HMAC считается и проверяется строго ДО расшифровки.
 *
 * `size` в [Encrypted] — размер зашифрованного файла.
 */
object AttachmentCipher {

    /**
     * Result of encrypt; key holds the AES key in its first 32 bytes and the HMAC key in its last
     * 32, the layout decrypt requires.
     */
    class Encrypted(
        val key: ByteArray,   // enc_key(32) + mac_key(32)
        val digest: ByteArray, // SHA-256 зашифрованного файла
        val size: Long,        // размер зашифрованного файла
    )

    private val random = SecureRandom()
    /**
     * Buffer size used both for file I/O and for each chunk handed to the cipher.
     */
    private const val BUF = 64 * 1024

    /** Размер после паддинга: 541 для малых, иначе `max(n, trunc(1.05^ceil(log_1.05 n)))`. */
    fun paddedSize(size: Long): Long {
        // Every size up to 541 falls in one bucket, so small files cannot be told apart by length.
        if (size <= 541L) return 541L
        // Example: for 1000, ln 1000 / ln 1.05 ≈ 141.6, so k is 142, and 1.05^142 floors to 1020.
        val k = ceil(ln(size.toDouble()) / ln(1.05)).toInt()
        // The max keeps the result at least size when floating-point rounding puts the power just
        // below it.
        return max(size, floor(1.05.pow(k)).toLong())
    }

    /** Точный размер зашифрованного файла для [plainSize] plaintext-байт. */
    fun ciphertextSize(plainSize: Long): Long =
        16 + (paddedSize(plainSize) / 16 + 1) * 16 + 32

    /**
     * Шифрует [plainSize] байт из [input] в [out] потоково, блоками по [BUF]
     * (не грузит файл в ОЗУ). При завершении `out.length() ==
     * ciphertextSize(plainSize)`.
     *
     * Паддинг в хвосте: нулевые байты до `paddedSize(plainSize)` дописываются
     * руками, а PKCS7 ставит паддер AES-CBC.
     */
    fun encrypt(input: InputStream, plainSize: Long, out: File): Encrypted {
        val keys = ByteArray(64).also(random::nextBytes)
        val iv = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys, 0, 32, "AES"), IvParameterSpec(iv))
        }
        val hmac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(keys, 32, 32, "HmacSHA256"))
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L

        // Записать блок в поток, в HMAC и в хэш одновременно.
        fun emit(bs: OutputStream, block: ByteArray?) {
            // cipher.update may return null or an empty array while fewer than 16 bytes are
            // buffered; such calls write nothing and leave size unchanged.
            if (block == null || block.isEmpty()) return
            hmac.update(block)
            digest.update(block)
            bs.write(block)
            size += block.size
        }

        BufferedOutputStream(FileOutputStream(out), BUF).use { bo ->
            emit(bo, iv)
            val buf = ByteArray(BUF)
            var left = plainSize
            while (left > 0) {
                // A short read is normal; only reaching end of stream before plainSize bytes is an
                // error.
                val n = input.read(buf, 0, minOf(BUF.toLong(), left).toInt())
                if (n < 0) throw EOFException("файл короче заявленного")
                emit(bo, cipher.update(buf, 0, n))
                left -= n
            }
            var junk = paddedSize(plainSize) - plainSize
            // The buffer still holds plaintext from the loop above, so it is zeroed before being
            // encrypted as padding.
            java.util.Arrays.fill(buf, 0)
            while (junk > 0) {
                val n = minOf(BUF.toLong(), junk).toInt()
                emit(bo, cipher.update(buf, 0, n))
                junk -= n
            }
            // Последний блок с PKCS7-дополнением.
            emit(bo, cipher.doFinal())
            // The tag covers the IV and all ciphertext; it bypasses emit so it is not fed into its
            // own HMAC, yet it is still added to the digest and to size.
            val mac = hmac.doFinal()
            digest.update(mac)
            bo.write(mac)
            size += mac.size
        }
        // size equals ciphertextSize(plainSize); for 1000 bytes that is 16 + 64·16 + 32 = 1072.
        return Encrypted(keys, digest.digest(), size)
    }

    /**
     * Расшифровывает [enc] в [out]. Целостность: SHA-256 и HMAC считаются до выдачи
     * байта наружу, и паддинг снимается только при успехе обеих проверок. Неудача →
     * [CorruptAttachmentException]; [out] может получить частичный мусор, который
     * вызывающий обязан удалить.
     */
    fun decrypt(enc: File, key: ByteArray, digest: ByteArray, plainSize: Long, out: OutputStream) {
        if (key.size != 64) throw CorruptAttachmentException("неверный ключ")
        val fsize = enc.length()
        // The file must hold at least the IV, one cipher block and the tag, and its ciphertext
        // length must be a multiple of 16.
        if (fsize < 16 + 16 + 32 || (fsize - 16 - 32) % 16 != 0L) throw CorruptAttachmentException("неверная длина")

        // 1) Целостность до расшифровки: SHA-256 всего файла и HMAC.
        val buf = ByteArray(BUF)
        val dig = MessageDigest.getInstance("SHA-256")
        val hmac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(key, 32, 32, "HmacSHA256"))
        }
        val mac = ByteArray(32)
        FileInputStream(enc).buffered(BUF).use { fi ->
            var left = fsize - 32
            // Reads the IV and ciphertext, everything but the last 32 bytes, into both digest and
            // HMAC, matching what encrypt fed them.
            while (left > 0) {
                val n = fi.read(buf, 0, minOf(BUF.toLong(), left).toInt())
                if (n < 0) throw CorruptAttachmentException("файл оборван")
                dig.update(buf, 0, n)
                hmac.update(buf, 0, n)
                left -= n
            }
            readFully(fi, mac)
        }
        // Appending the stored tag makes the digest cover the whole file, as in encrypt.
        dig.update(mac)
        if (!MessageDigest.isEqual(dig.digest(), digest)) throw CorruptAttachmentException("хэш не совпал")
        // Checked after the digest; nothing has been decrypted when either check fails.
        if (!MessageDigest.isEqual(hmac.doFinal(), mac)) throw CorruptAttachmentException("подпись не совпала")

        // 2) Расшифровка в streaming, с отбрасыванием паддинг-сегментов.
        FileInputStream(enc).buffered(BUF).use { fi ->
            val iv = ByteArray(16)
            // The second pass reopens the file; its first 16 bytes are the IV.
            readFully(fi, iv)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, 0, 32, "AES"), IvParameterSpec(iv))
            }
            // Excludes the IV and the tag, so the tag never reaches the cipher.
            var left = fsize - 16 - 32
            var outLeft = plainSize
            fun takeOut(block: ByteArray?) {
                // Output stops after plainSize bytes, dropping the zero padding that follows the
                // plaintext.
                if (block != null && outLeft > 0) {
                    val n = minOf(block.size.toLong(), outLeft).toInt()
                    out.write(block, 0, n)
                    outLeft -= n
                }
            }
            while (left > 0) {
                val n = fi.read(buf, 0, minOf(BUF.toLong(), left).toInt())
                if (n < 0) throw CorruptAttachmentException("файл оборван")
                takeOut(cipher.update(buf, 0, n))
                left -= n
            }
            // PKCS7 сверяется здесь, уже после двух проверок выше.
            val tail = runCatching { cipher.doFinal() }
                .getOrElse { throw CorruptAttachmentException("неверное дополнение") }
            // doFinal returns the last block with PKCS7 removed, and the plainSize cut-off still
            // applies to it.
            takeOut(tail)
            // Decrypted data ran out before plainSize bytes were written, for example when
            // plainSize is larger than the value given at encryption.
            if (outLeft > 0) throw CorruptAttachmentException("файл короче заявленного")
        }
    }

    private fun readFully(ins: InputStream, b: ByteArray) {
        var off = 0
        while (off < b.size) {
            // read may return fewer bytes than asked for, so the loop continues until the array is
            // full.
            val n = ins.read(b, off, b.size - off)
            if (n < 0) throw CorruptAttachmentException("файл оборван")
            off += n
        }
    }
}
