/*
 * Encrypts and decrypts profile fields with AES-GCM under a key the caller supplies. Each
 * encryption draws a fresh random 12-byte nonce and puts it in front of the output, and decryption
 * reads it back from there. The name and byte variants differ only in the zero padding added to
 * names. Pair each decrypt with its own encrypt, because decryptName cuts at the first zero byte.
 */
package ru.minetix.app.data

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Симметричное шифрование полей профиля ключом профиля: AES-GCM.
 *
 * Формат: [nonce(12)][ciphertext+tag]. Имя перед шифрованием дополняется нулями
 * до длины, кратной 32 байтам, чтобы длина ciphertext меньше выдавала реальную длину имени.
 * Произвольные байты шифруются без дополнения.
 */
object ProfileCipher {
    private val random = SecureRandom()

    /**
     * Кодирует имя: кодируем в UTF-8, паддим в блок кратный 32 байтам и шифруем
     * AES-GCM в формате [nonce(12)][ciphertext+tag].
     */
    fun encryptName(
        profileKey: ByteArray,
        name: String,
    ): ByteArray {
        val plain = name.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not characters, so a Cyrillic name reaches it at about 128
        // letters.
        if (plain.size > 256) throw IllegalArgumentException("имя слишком длинное")
        val blockSize = 32
        // Rounds up to a multiple of 32 with at least one block: 0 bytes give 32, 5 give 32 and 33
        // give 64. copyOf fills the added bytes with zeros.
        val padded = plain.copyOf(((plain.size + blockSize - 1) / blockSize).coerceAtLeast(1) * blockSize)
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key length decides the AES variant, and init throws for a length AES does not
        // accept.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(profileKey, "AES"), GCMParameterSpec(128, nonce))
        // GCM appends a 16-byte tag, so a 5-byte name yields 12 + 32 + 16 = 60 bytes.
        return nonce + cipher.doFinal(padded)
    }

    /** AES-GCM для произвольных байтов: [nonce(12)][ciphertext+tag], без padding. */
    fun encryptBytes(
        profileKey: ByteArray,
        raw: ByteArray,
    ): ByteArray {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(profileKey, "AES"), GCMParameterSpec(128, nonce))
        return nonce + cipher.doFinal(raw)
    }

    /** Обратная к [encryptBytes]. Бросает исключение при неверном ключе. */
    fun decryptBytes(
        profileKey: ByteArray,
        blob: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(profileKey, "AES"), GCMParameterSpec(128, blob, 0, 12))
        return cipher.doFinal(blob, 12, blob.size - 12)
    }

    /** Обратная к [encryptName]: проверяет GCM-тег (бросит исключение при неверном ключе),
     * срезает паддинг нулевыми байтами, декодирует UTF-8. */
    fun decryptName(
        profileKey: ByteArray,
        blob: ByteArray,
    ): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(profileKey, "AES"), GCMParameterSpec(128, blob, 0, 12))
        val padded = cipher.doFinal(blob, 12, blob.size - 12)
        // A name that contains a NUL character is cut there, because the first zero byte is taken
        // as the start of padding.
        val end = padded.indexOfFirst { it == 0.toByte() }.let { if (it < 0) padded.size else it }
        return String(padded, 0, end, Charsets.UTF_8)
    }
}
