/*
 * The app's attachment files. prepare copies a picked file into the message's own directory and
 * describes it (name, size, type, kind, picture size, duration, a small thumbnail); prepareVoice
 * moves a finished recording there. upload and download hand on to AttachmentUpload and
 * AttachmentDownload, which use the temporary ciphertext file from encFile. The rest names,
 * deletes and opens the plain files; view and share go through the FileProvider declared in the
 * manifest (res/xml/file_paths.xml covers the attachment root).
 */
package ru.minetix.app.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.minetix.app.db.AttachmentEntity
import ru.minetix.app.db.AttachmentKind
import ru.minetix.app.db.AttachmentState
import ru.minetix.app.db.ChatDao
import ru.minetix.app.net.MinetixApi

private const val TAG = "Attachments"

/** Предел размера отправляемого файла (получатель принимает до 201 МиБ). */
private const val LIMIT_MB = 200

/** Большая сторона превью в пикселях. */
private const val THUMB = 96

/** Локальный файл вложения, если он есть на диске (в любом состоянии, и при заливке тоже). */
fun local(att: AttachmentEntity): File? = att.localPath?.let(::File)?.takeIf { it.exists() }

/** Файлы вложений: подготовка к отправке, заливка, скачивание, удаление, открытие и «поделиться». */
class Attachments(
    private val ctx: Context,
    internal val api: MinetixApi,
    internal val chat: ChatDao,
) {
    /** Корень: по каталогу на сообщение и временные `.enc`-файлы. */
    private val root = File(ctx.filesDir, "attachments")

    /** Каталог открытых файлов сообщения (создаётся при надобности). */
    fun dirFor(messageId: String): File = File(root, messageId).apply { mkdirs() }

    /** Временный файл шифротекста сообщения. */
    fun encFile(messageId: String): File = File(root.apply { mkdirs() }, "$messageId.enc")

    /** Имя без пути и управляющих символов, не длиннее 120 знаков; пустое → [fallback]. */
    fun safeName(name: String?, fallback: String): String {
        val clean = name?.substringAfterLast('/')?.substringAfterLast('\\')
            ?.filter { it >= ' ' && it != '\u007f' }?.trim()?.take(120)
        return if (clean.isNullOrEmpty() || clean == "." || clean == "..") fallback else clean
    }

    /** Имя для вложения без имени: по виду и расширению MIME-типа. */
    fun defaultName(att: AttachmentEntity): String {
        val base = when (att.kind) {
            AttachmentKind.IMAGE -> "photo"
            AttachmentKind.VIDEO -> "video"
            AttachmentKind.VOICE -> "voice"
            AttachmentKind.AUDIO -> "audio"
            else -> "file"
        }
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(att.contentType) ?: "bin"
        return "${base}_${att.messageId.take(8)}.$ext"
    }

    /**
     * Копирует выбранный файл в каталог сообщения и описывает его. Больше [LIMIT_MB] МБ →
     * [TooLargeException] (и по заявленному размеру, и по факту копирования).
     */
    suspend fun prepare(uri: Uri, messageId: String): AttachmentEntity = withContext(Dispatchers.IO) {
        val limit = LIMIT_MB * 1024L * 1024
        val cr = ctx.contentResolver
        var name: String? = null
        cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0)
                if (!c.isNull(1) && c.getLong(1) > limit) throw TooLargeException(LIMIT_MB)
            }
        }
        val fileName = safeName(name ?: uri.lastPathSegment, "file")
        val mime = cr.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        val kind = when {
            mime.startsWith("image/") -> AttachmentKind.IMAGE
            mime.startsWith("video/") -> AttachmentKind.VIDEO
            mime.startsWith("audio/") -> AttachmentKind.AUDIO
            else -> AttachmentKind.DOCUMENT
        }
        val file = File(dirFor(messageId), fileName)
        (cr.openInputStream(uri) ?: throw IOException("файл не открывается")).use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    if (total > limit) {
                        out.close(); deleteDir(messageId)
                        throw TooLargeException(LIMIT_MB)
                    }
                    out.write(buf, 0, n)
                }
            }
        }
        var w = 0
        var h = 0
        var dur = 0
        var picture: Bitmap? = null
        try {
            if (kind == AttachmentKind.IMAGE) {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                w = max(bounds.outWidth, 0)
                h = max(bounds.outHeight, 0)
                val sampled = BitmapFactory.Options().apply { inSampleSize = max(1, max(w, h) / THUMB) }
                picture = BitmapFactory.decodeFile(file.path, sampled)
            } else if (kind == AttachmentKind.VIDEO || kind == AttachmentKind.AUDIO) {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(file.path)
                    fun meta(key: Int) = mmr.extractMetadata(key)?.toIntOrNull() ?: 0
                    w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    dur = meta(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    if (kind == AttachmentKind.VIDEO) picture = mmr.frameAtTime
                } finally {
                    mmr.release()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "нет сведений о файле: ${e.message}")
        }
        // Превью: большая сторона до THUMB, JPEG; получатель отбрасывает превью больше 16000 байт.
        val thumbnail = picture?.takeIf { it.width > 0 && it.height > 0 }?.let { b ->
            val s = minOf(1f, THUMB.toFloat() / max(b.width, b.height))
            val small = Bitmap.createScaledBitmap(b, max(1, (b.width * s).toInt()), max(1, (b.height * s).toInt()), true)
            ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()
                .takeIf { it.isNotEmpty() && it.size <= 16000 }
        }
        AttachmentEntity(
            messageId, kind, mime, fileName, file.length(), w, h, dur, thumbnail,
            null, null, null, file.absolutePath, AttachmentState.UPLOADING, 0,
        )
    }

    /** Переносит готовую запись голоса в каталог сообщения. */
    suspend fun prepareVoice(rec: File, messageId: String, durationMs: Int, waveform: ByteArray): AttachmentEntity =
        withContext(Dispatchers.IO) {
            val file = File(dirFor(messageId), rec.name)
            if (!rec.renameTo(file)) {
                rec.copyTo(file, overwrite = true)
                rec.delete()
            }
            AttachmentEntity(
                messageId, AttachmentKind.VOICE, VoiceRecorder.MIME, file.name, file.length(), 0, 0,
                durationMs, null, null, null, null, file.absolutePath, AttachmentState.UPLOADING, 0,
                waveform.copyOf(minOf(waveform.size, 256)),
            )
        }

    /** Шифрует и заливает вложение, продолжая прерванную заливку; итог — с состоянием 1. */
    suspend fun upload(att: AttachmentEntity, onProgress: (Int) -> Unit): AttachmentEntity =
        withContext(Dispatchers.IO) { AttachmentUpload(att, this@Attachments, onProgress).run() }

    /** Скачивает (с докачкой) и расшифровывает вложение; итог — с состоянием 4 и путём к файлу. */
    suspend fun download(att: AttachmentEntity, onProgress: (Int) -> Unit): AttachmentEntity =
        withContext(Dispatchers.IO) { AttachmentDownload(att, this@Attachments, onProgress).download() }

    /** Удаляет файлы сообщений [ids]. */
    suspend fun deleteFiles(ids: List<String>) = withContext(Dispatchers.IO) {
        for (id in ids) {
            deleteDir(id)
            encFile(id).delete()
        }
    }

    /** Удаляет все файлы вложений (смена или выход из сессии). */
    suspend fun clearFiles() {
        withContext(Dispatchers.IO) { root.deleteRecursively() }
    }

    /** Открыть файл во внешнем приложении; null — файла нет. */
    fun viewIntent(att: AttachmentEntity): Intent? = contentUri(att)?.let { uri ->
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, att.contentType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** «Поделиться» файлом; null — файла нет. */
    fun shareIntent(att: AttachmentEntity): Intent? = contentUri(att)?.let { uri ->
        val send = Intent(Intent.ACTION_SEND).setType(att.contentType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        Intent.createChooser(send, null)
    }

    private fun contentUri(att: AttachmentEntity): Uri? =
        local(att)?.let { FileProvider.getUriForFile(ctx, ctx.packageName + ".files", it) }

    private fun deleteDir(messageId: String) {
        File(root, messageId).deleteRecursively()
    }
}
