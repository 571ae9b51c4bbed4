/*
 * Decodes an image file at reduced size in two passes: the first reads only the dimensions, and
 * the second decodes pixels with the chosen sample size.
 */
package ru.minetix.app.ui.chat

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.max

/** Декодирует файл с прореживанием степенью двойки, не опуская большую сторону ниже [maxSide]; при ошибке — null. */
suspend fun loadFileBitmap(path: String, maxSide: Int): ImageBitmap? = try {
    var sample = 1
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // Doubles the sample while the halved result would still reach maxSide, e.g. 4000 px with
    // maxSide 1000 gives 4.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    BitmapFactory.decodeFile(path, opts)?.asImageBitmap()
} catch (_: Throwable) {
    null
}
