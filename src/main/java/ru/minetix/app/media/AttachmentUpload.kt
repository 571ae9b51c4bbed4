/*
 * Encrypts a local attachment into a separate enc file and uploads that file to the server in
 * fixed-size chunks, resuming from the byte count the server reports. Key fields are made only
 * when one is missing or the enc file is gone, and they go to attachments.chat before any chunk is
 * sent. A 404 on the server state discards the enc file and starts over through
 * attachments.upload. Network errors are retried with growing pauses, and the enc file is deleted
 * once the loop ends.
 */
package ru.minetix.app.media

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.net.ApiException

/** Заливка вложения: шифрует в enc-файл, создаёт загрузку, шлёт чанки, снимает enc-файл. */
internal class AttachmentUpload(
    private val entity: AttachmentEntity,
    private val attachments: Attachments,
    private val onProgress: (Int) -> Unit,
) {
    suspend fun run(): AttachmentEntity {
        val source = File(entity.localPath ?: throw IOException("нет файла"))
        val encFile = attachments.encFile(entity.messageId)
        var current = entity
        // Encryption and a new server upload happen only if cdnKey, keyMaterial or digest is null
        // or the enc file is missing; otherwise the existing enc file and key are reused.
        if (current.cdnKey == null || current.keyMaterial == null || current.digest == null ||
            !encFile.exists()
        ) {
            val enc = source.inputStream().use { AttachmentCipher.encrypt(it, source.length(), encFile) }
            val upload = attachments.api.createAttachment(enc.size)
            current =
                current.copy(
                    size = source.length(),
                    cdnKey = upload.id,
                    keyMaterial = enc.key,
                    digest = enc.digest,
                )
            attachments.chat.putAttachment(current)
        }
        val cdnKey = current.cdnKey!!
        val total = encFile.length()
        var state =
            try {
                attachments.api.uploadState(cdnKey)
            } catch (e: ApiException) {
                if (e.status != 404) throw e

                // Сервер не знает эту загрузку: удаляем enc-файл и заливаем вложение заново.
                encFile.delete()
                // The copy has its key fields cleared, so the check above fails on the next pass
                // and a fresh encryption and upload are made.
                return attachments.upload(
                    current.copy(cdnKey = null, keyMaterial = null, digest = null),
                    onProgress,
                )
            }
        val chunk = state.chunkSize
        val buffer = ByteArray(chunk)
        var failures = 0
        RandomAccessFile(encFile, "r").use { raf ->
            while (!state.complete && state.received < total) {
                // Sending restarts at a chunk boundary; with chunk 1000, total 2300 and received
                // 2100, index is 2, the offset is 2000 and length is 300.
                val index = state.received / chunk
                val atOffset = index * chunk
                raf.seek(atOffset)
                val length = minOf(chunk.toLong(), total - atOffset).toInt()
                raf.readFully(buffer, 0, length)
                try {
                    state = attachments.api.putChunk(cdnKey, index, buffer, length)
                    failures = 0
                    onProgress((state.received * 100 / total).toInt())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ApiException) {
                    if (e.status == 409) {
                        // Конфликт смещения: перечитываем состояние загрузки с сервера.
                        state = attachments.api.uploadState(cdnKey)
                    } else {
                        // Client errors fail at once, except 408 and 429; those and server errors
                        // wait 1, 2, 3, 4 and 5 seconds, and the sixth failure in a row is thrown.
                        if (e.status in 400..499 && e.status != 408 && e.status != 429) throw e
                        failures++
                        if (failures > 5) throw e
                        delay(1000L * failures)
                    }
                } catch (e: Exception) {
                    failures++
                    if (failures > 5) throw e
                    delay(1000L * failures)
                    // If the state request also fails, the old state is kept and the same chunk is
                    // sent again.
                    state = runCatching { attachments.api.uploadState(cdnKey) }.getOrDefault(state)
                }
            }
        }
        encFile.delete()
        return current.copy(state = AttachmentState.UPLOADED, progress = 100)
    }
}
