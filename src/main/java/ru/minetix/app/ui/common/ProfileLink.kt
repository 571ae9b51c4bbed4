/*
 * Profile links that a QR code carries: one link per nickname on the app's download domain, the
 * parse back to the bare nickname, and the QR raster of a link (ZXing).
 */
package ru.minetix.app.ui.common

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import ru.minetix.app.data.Nickname

/** Ссылка на профиль: `https://downloads.example/u/<ник>`; также принимается `@ник`. */
object ProfileLink {
    private const val PREFIX = "https://downloads.example/u/"

    fun forNickname(nick: String): String = PREFIX + nick

    /** Ник из ссылки на профиль или из `@ник`; null, если текст не такой. */
    fun parse(text: String): String? {
        val t = text.trim()
        val raw = when {
            t.startsWith("@") -> t.substring(1)
            t.startsWith(PREFIX) || t.startsWith(PREFIX.replace("https:", "http:")) ->
                t.substringAfter("/u/").trimEnd('/')
            else -> return null
        }
        return raw.lowercase().takeIf { Nickname.isValid(it) }
    }

    /** QR-код ссылки: квадрат [size]×[size] пикселей, чёрное на белом. */
    fun qr(link: String, size: Int = 512): Bitmap {
        val m = QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        val px = IntArray(size * size) { if (m[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }
}
