/*
 * Declares the two bundled font families and the Material typography scale built from them, plus
 * one standalone style for digit codes. Unbounded is used only by displaySmall, headlineMedium and
 * CodeDigits; Golos covers every other style. MinetixTheme passes MinetixTypography to
 * MaterialTheme. CodeDigits is not part of Typography, so it must be applied directly.
 */
package ru.minetix.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each Font ties a resource to one weight; text asking for an unlisted weight gets the nearest
 * listed face.
 */
val Golos = FontFamily(
    Font(R.font.golos_text_regular, FontWeight.Normal),
    Font(R.font.golos_text_medium, FontWeight.Medium),
    Font(R.font.golos_text_semibold, FontWeight.SemiBold),
    Font(R.font.golos_text_bold, FontWeight.Bold),
)

/**
 * Only Medium and SemiBold exist here, and every style using Unbounded asks for one of them.
 */
val Unbounded = FontFamily(
    Font(R.font.unbounded_medium, FontWeight.Medium),
    Font(R.font.unbounded_semibold, FontWeight.SemiBold),
)

/**
 * Styles not listed, such as displayLarge and headlineLarge, keep the Material defaults, including
 * the default font family. Line height stays near 1.4 times the size for body text, for example
 * 16sp over 22sp.
 */
val MinetixTypography = Typography(
    displaySmall = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 32.sp),
    headlineMedium = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.SemiBold, fontSize = 26.sp, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp),
    titleMedium = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 22.sp),
    titleSmall = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = Golos, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = Golos, fontWeight = FontWeight.Medium, fontSize = 11.5.sp, lineHeight = 14.sp),
)

/**
 * No lineHeight is set, so it comes from the surrounding style; the 4sp letter spacing spreads the
 * digits apart.
 */
val CodeDigits = TextStyle(fontFamily = Unbounded, fontWeight = FontWeight.Medium, fontSize = 26.sp, letterSpacing = 4.sp)

/** The same scale with every style set in [font] (a theme's font). */
fun Typography.withFont(font: FontFamily): Typography {
    fun TextStyle.f() = copy(fontFamily = font)
    return Typography(
        displayLarge.f(), displayMedium.f(), displaySmall.f(), headlineLarge.f(), headlineMedium.f(),
        headlineSmall.f(), titleLarge.f(), titleMedium.f(), titleSmall.f(), bodyLarge.f(), bodyMedium.f(),
        bodySmall.f(), labelLarge.f(), labelMedium.f(), labelSmall.f(),
    )
}
