/*
 * Downloads an attachment's encrypted bytes into a temporary file, resuming from whatever is
 * already on disk, then decrypts them into a plain file in the message's directory. API, I/O and
 * network failures are retried with a growing pause, and the retry counter resets after each
 * successful pass. A 404 ends the download for good, and a 416 throws away the partial file.
 * Data-integrity errors delete the temporary file and propagate. On success the encrypted file is
 * removed, and a copy of the entity is returned with state 4, the plain file's path and progress
 * 100.
 */
package ru.minetix.app.media

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.delay

import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.net.ApiException
import ru.minetix.app.net.NetworkException

/** Скачивает зашифрованное вложение на диск (с retry и докачкой), расшифровывает. */
internal class AttachmentDownload(
    private val entity: AttachmentEntity,
    private val attachments: Attachments,
    private val onProgress: (Int) -> Unit
) {
    suspend fun download(): AttachmentEntity {
        val cdnKey = entity.cdnKey ?: throw CorruptAttachmentException("нет адреса")
        val keyMaterial = entity.keyMaterial ?: throw CorruptAttachmentException("нет ключа")
        val digest = entity.digest ?: throw CorruptAttachmentException("нет хэша")
        val encFile = attachments.encFile(entity.messageId)
        // Ceiling for accepted ciphertext: the encrypted size expected for the declared plaintext
        // size plus 1 MiB of slack.
        val ctCap = AttachmentCipher.ciphertextSize(entity.size) + 1024 * 1024
        var total = -1L
        var attempts = 0
        // total stays -1 until a response reports its size or one completes, so at least one
        // request is made, and more follow while the file is shorter.
        while (total < 0 || encFile.length() < total) {
            try {
                val already = encFile.length()
                attachments.api.downloadAttachment(cdnKey, already) { input, append, sizeHint ->
                    // кап размера: заявленный размер и фактически записанные байты
                    if (sizeHint > ctCap) throw CorruptAttachmentException("файл больше заявленного")
                    if (sizeHint > 0) total = sizeHint
                    val expected = if (sizeHint > 0) sizeHint else ctCap
                    // Without append the file is rewritten from the start, so counting begins at
                    // zero.
                    var written = if (append) already else 0L
                    FileOutputStream(encFile, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            written += n
                            if (written > ctCap) throw CorruptAttachmentException("файл больше заявленного")
                            // Example: expected 2,000,000 and written 100,000 gives 5, which is
                            // reported; values 6 to 9 are skipped because only multiples of 5 go
                            // out.
                            val pct = (written * 100 / expected).toInt()
                            if (pct != lastPct && pct % 5 == 0) {
                                onProgress(pct)
                                lastPct = pct
                            }
                        }
                    }
                    // With no size hint, the length after a finished stream becomes the target,
                    // which ends the loop.
                    if (sizeHint <= 0) total = encFile.length()
                }
                attempts = 0
            } catch (e: ApiException) {
                if (e.status == 404) throw IOException("Файл больше недоступен на сервере (хранится 30 дней)")
                if (e.status == 416) encFile.delete() // сбить частичное, начать заново
                if (++attempts > 5) throw e
                // Waits 1 s, then 2 s, and so on up to 5 s; the sixth consecutive failure
                // rethrows.
                delay(1000L * attempts)
            } catch (e: CorruptAttachmentException) {
                encFile.delete()
                throw e
            } catch (e: IOException) {
                if (++attempts > 5) throw e
                delay(1000L * attempts)
            } catch (e: NetworkException) {
                if (++attempts > 5) throw e
                delay(1000L * attempts)
            }
        }
        val dir = attachments.dirFor(entity.messageId)
        val plainName = attachments.safeName(entity.fileName, attachments.defaultName(entity))
        val plainFile = File(dir, plainName)
        try {
            FileOutputStream(plainFile).use { out ->
                AttachmentCipher.decrypt(encFile, keyMaterial, digest, entity.size, out)
            }
        } catch (e: CorruptAttachmentException) {
            // Both files are removed so that a later attempt starts from a fresh download.
            plainFile.delete(); encFile.delete()
            throw e
        }
        encFile.delete()
        return entity.copy(
            state = AttachmentState.DONE,
            localPath = plainFile.absolutePath,
            progress = 100
        )
    }
}
