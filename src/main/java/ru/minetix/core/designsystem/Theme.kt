/*
 * Builds the app's Material 3 theme. A ThemeChoice is turned into a dark or light flag, which
 * picks one of two fixed color schemes. On Android 12 and later, the device's dynamic primary
 * colors can optionally replace the scheme's own. The content is then wrapped in MaterialTheme
 * with the shared shapes and typography. A matching MinetixColors set, built from the same flag and
 * the final scheme, is published through LocalMinetixColors, so composables read the standard roles
 * from MaterialTheme and the extended ones from that local.
 */
package ru.minetix.core.designsystem

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * The surface container roles are set explicitly; the lowest one shares chatDark with the dark
 * extended chatBackground, so both layers use one base.
 */
private val DarkScheme = darkColorScheme(
    primary = MinetixPalette.ice,
    onPrimary = MinetixPalette.graphite0,
    primaryContainer = MinetixPalette.deepBlue,
    onPrimaryContainer = MinetixPalette.frost,
    secondary = MinetixPalette.frostSoft,
    onSecondary = MinetixPalette.graphite0,
    background = MinetixPalette.graphite0,
    onBackground = MinetixPalette.frost,
    surface = MinetixPalette.graphite0,
    onSurface = MinetixPalette.frost,
    surfaceVariant = MinetixPalette.graphite2,
    onSurfaceVariant = MinetixPalette.frostMuted,
    error = MinetixPalette.error,
    onError = MinetixPalette.graphite0,
    outline = MinetixPalette.graphite3,
    outlineVariant = MinetixPalette.graphite2,
    surfaceContainerLow = MinetixPalette.graphite1,
    surfaceContainer = MinetixPalette.graphite1,
    surfaceContainerHigh = MinetixPalette.graphite2,
    surfaceContainerHighest = MinetixPalette.graphite2,
    surfaceContainerLowest = MinetixPalette.chatDark,
)

/**
 * onSecondary, onError, outlineVariant and surfaceContainerHighest are not given, so they keep the
 * lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = MinetixPalette.deepBlue,
    onPrimary = Color.White,
    primaryContainer = MinetixPalette.iceTint,
    onPrimaryContainer = MinetixPalette.deepBlue,
    secondary = MinetixPalette.lightMuted,
    background = MinetixPalette.lightBg,
    onBackground = MinetixPalette.lightText,
    surface = MinetixPalette.lightSurface,
    onSurface = MinetixPalette.lightText,
    surfaceVariant = MinetixPalette.lightRaised,
    onSurfaceVariant = MinetixPalette.lightMuted,
    error = Color(0xFFC8423A),
    outline = MinetixPalette.lightStroke,
    surfaceContainerLow = MinetixPalette.lightRaised,
    surfaceContainer = MinetixPalette.lightRaised,
    surfaceContainerHigh = MinetixPalette.lightStroke,
    surfaceContainerLowest = MinetixPalette.lightBg,
)

/**
 * This is a static local, so a new value recomposes the whole provided subtree. Content outside
 * MinetixTheme falls back to the dark extended set, whose bubbleOut comes from DarkScheme's
 * primaryContainer.
 */
val LocalMinetixColors = staticCompositionLocalOf { extendedFor(true, DarkScheme) }

/**
 * The corner radius grows by 4dp per size step, from 8dp up to 24dp.
 */
val MinetixShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Only bubbleOut and bubbleOutText are read from the scheme: dark uses primaryContainer with
 * onPrimaryContainer, and light uses primary with white. These two follow a dynamic override,
 * while every other field is fixed per mode.
 */
private fun extendedFor(dark: Boolean, scheme: ColorScheme) = if (dark) MinetixColors(
    chatBackground = MinetixPalette.chatDark,
    bubbleIn = MinetixPalette.graphite2,
    bubbleInText = MinetixPalette.frost,
    bubbleOut = scheme.primaryContainer,
    bubbleOutText = scheme.onPrimaryContainer,
    readTick = MinetixPalette.ice,
    bubbleOutMeta = MinetixPalette.ice,
    online = MinetixPalette.online,
    warning = MinetixPalette.warning,
    callEnd = MinetixPalette.callEnd,
    muted = MinetixPalette.frostMuted,
) else MinetixColors(
    chatBackground = MinetixPalette.lightBg,
    bubbleIn = MinetixPalette.lightSurface,
    bubbleInText = MinetixPalette.lightText,
    bubbleOut = scheme.primary,
    bubbleOutText = Color.White,
    readTick = MinetixPalette.iceTint,
    bubbleOutMeta = MinetixPalette.iceTint,
    online = Color(0xFF2F9B71),
    warning = Color(0xFFB7791F),
    callEnd = MinetixPalette.callEnd,
    muted = MinetixPalette.lightMuted,
)

@Composable
fun MinetixTheme(
    choice: ThemeChoice = ThemeChoice.Dark,
    dynamicColor: Boolean = false,
    font: FontFamily? = null,
    content: @Composable () -> Unit,
) {
    // System reads isSystemInDarkTheme, so the theme follows the device setting on recomposition;
    // Dark and Light ignore that setting.
    val dark = when (choice) {
        ThemeChoice.System -> isSystemInDarkTheme()
        ThemeChoice.Dark -> true
        ThemeChoice.Light -> false
    }
    val base = if (dark) DarkScheme else LightScheme
    // The dynamic color functions need API 31 (S). If dynamicColor is true on API 30, the base
    // scheme is used unchanged, as it is whenever dynamicColor is false.
    val scheme = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val ctx = LocalContext.current
        val d = if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        // из динамической палитры берём только primary-цвета, нейтрали остаются от базовой схемы
        base.copy(
            primary = d.primary,
            onPrimary = d.onPrimary,
            primaryContainer = d.primaryContainer,
            onPrimaryContainer = d.onPrimaryContainer,
        )
    } else base
    // extendedFor receives the final scheme after any dynamic override, so MinetixColors.bubbleOut
    // stays in step with MaterialTheme's primary roles.
    // A theme's font, once one is loaded, replaces the bundled families in every style.
    val typography = font?.let { MinetixTypography.withFont(it) } ?: MinetixTypography
    CompositionLocalProvider(LocalMinetixColors provides extendedFor(dark, scheme)) {
        MaterialTheme(colorScheme = scheme, shapes = MinetixShapes, typography = typography, content = content)
    }
}
