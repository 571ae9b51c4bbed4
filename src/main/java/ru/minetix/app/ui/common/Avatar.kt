/*
 * A round avatar of a given size: the profile photo when its JPEG bytes decode, otherwise the
 * initials of the name on a colour derived from that name.
 */
package ru.minetix.app.ui.common

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Аватар: фото из [avatar] (JPEG), если оно читается, иначе инициалы [name] на цветном круге. */
@Composable
fun Avatar(name: String, size: Int, avatar: ByteArray? = null, modifier: Modifier = Modifier) {
    val photo = remember(avatar) {
        avatar?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull() }?.asImageBitmap()
    }
    val circle = Modifier.size(size.dp).clip(CircleShape)
    if (photo != null) {
        Image(photo, contentDescription = name, modifier = modifier.then(circle), contentScale = ContentScale.Crop)
        return
    }
    // Two letters from the first two words ("Анна Петрова" → "АП"), one from a single word.
    val words = name.removePrefix("@").trim().split(' ').filter { it.isNotEmpty() }
    val initials = words.take(2).joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }
    val hue = (name.hashCode() and 0x7fffffff) % 360
    Box(modifier.then(circle).background(Color.hsl(hue.toFloat(), 0.45f, 0.42f)), contentAlignment = Alignment.Center) {
        Text(initials, color = Color.White, fontSize = (size * 0.38f).sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
