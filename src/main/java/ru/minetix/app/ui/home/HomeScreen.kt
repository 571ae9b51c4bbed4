/*
 * Renders the main tabbed screen: the selected tab index lives in saveable state, and the matching
 * tab screen fills the whole area. A floating bar is drawn on top of that content. Bar geometry
 * and colours come from the optional theme's nav config, with defaults for missing or out-of-range
 * values. The bar height plus margin is published through LocalBottomBarInset and applied as
 * bottom padding, so content can clear the bar. GlassBar reports taps through onSelect, which
 * writes the same tab state that chooses the screen.
 */
package ru.minetix.app.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import ru.minetix.app.data.NavConfig
import ru.minetix.app.data.LocalThemes
import ru.minetix.app.ui.chats.CallsScreen
import ru.minetix.app.ui.chats.CallsViewModel
import ru.minetix.app.ui.chats.ChatsScreen
import ru.minetix.app.ui.chats.ChatsViewModel
import ru.minetix.app.ui.profile.ProfileScreen
import ru.minetix.app.ui.profile.ProfileViewModel
import ru.minetix.app.ui.settings.SettingsScreen
import ru.minetix.app.ui.settings.SettingsViewModel

/**
 * List order defines the tab indices used everywhere else: 0 chats, 1 calls, 2 profile, 3
 * settings. The when branches and the tab = 1/2/3 callbacks rely on this order. The key selects
 * the label override and the theme icon flow named icon_<key>.
 */
private val TABS = listOf(
    Tab("chats", "Чаты", Icons.Rounded.Email),
    Tab("calls", "Звонки", Icons.Rounded.Call),
    Tab("profile", "Профиль", Icons.Rounded.Person),
    Tab("settings", "Настройки", Icons.Rounded.Settings),
)

/** Нижний отступ, который контент вкладок оставляет под плавающий бар. */
val LocalBottomBarInset = compositionLocalOf { 0.dp }

/**
 * Only a '#' followed by six characters is parsed; OR-ing with 0xFF000000 forces full opacity, so
 * "#1E88E5" gives 0xFF1E88E5. Other lengths return null, and non-hex characters make toLong throw,
 * which is also turned into null so the caller falls back to the theme colour.
 */
private fun parseColor(hex: String): Color? = try {
    if (hex.length == 7 && hex[0] == '#') Color(0xFF000000 or hex.substring(1).toLong(16)) else null
} catch (_: Throwable) { null }

@Composable
fun HomeScreen(
    onOpenChat: (String) -> Unit,
    onNewChat: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    // rememberSaveable keeps the chosen tab across configuration changes instead of resetting to
    // chats.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Системная кнопка/жест назад вернёт на первый таб (чаты).
    BackHandler(enabled = tab != 0) { tab = 0 }
    // With no theme provider or ui flow this is null, and every nav value falls back to the
    // NavConfig defaults below.
    val ui = LocalThemes.current?.ui?.collectAsState()?.value
    val nav = ui?.nav ?: NavConfig()
    // Out-of-range values are replaced by the default rather than clamped: for example, an
    // iconSize of 50 becomes 24, not 40.
    val margin = (nav.margin?.takeIf { it > 0f } ?: 12f).dp
    val iconSize = (nav.iconSize?.takeIf { it in 16f..40f } ?: 24f).dp
    val labelSize = (nav.labelSize?.takeIf { it in 8f..18f } ?: 12f)
    // With defaults this is 24 + 12 + 30 = 66dp, and contentPadding is 66 + 12 = 78dp.
    val barHeight = iconSize + labelSize.dp + 30.dp     // поля иконки/надписи + отступы
    val contentPadding = barHeight + margin              // контент скользит под плавающий бар

    Box(Modifier.fillMaxSize()) {
        // Chats gets no outer padding, so it must read this inset itself to keep its content above
        // the bar.
        CompositionLocalProvider(LocalBottomBarInset provides contentPadding) {
            // Контент всех вкладок — на весь экран, бар всплывает поверх.
            Box(Modifier.fillMaxSize()) {
                // Any tab value other than 0, 1 or 2 falls through to settings.
                when (tab) {
                    // «Чаты» — без внешнего нижнего отступа под бар.
                    0 -> ChatsScreen(
                        viewModel = hiltViewModel<ChatsViewModel>(),
                        onOpenChat = onOpenChat,
                        onNewChat = onNewChat,
                        onOpenMyProfile = { tab = 2 },
                        onLoggedOut = onLoggedOut,
                        onOpenCall = { tab = 1 },
                        onOpenSettings = { tab = 3 },
                    )
                    // Both the inset and navigationBarsPadding are applied, because the bar itself
                    // sits above the system navigation bar and not at the screen edge.
                    1 -> Box(Modifier.padding(bottom = contentPadding).navigationBarsPadding()) {
                        CallsScreen(hiltViewModel<CallsViewModel>(), null, onOpenChat)
                    }
                    2 -> Box(Modifier.padding(bottom = contentPadding).navigationBarsPadding()) {
                        ProfileScreen(hiltViewModel<ProfileViewModel>(), null)
                    }
                    else -> Box(Modifier.padding(bottom = contentPadding).navigationBarsPadding()) {
                        SettingsScreen(hiltViewModel<SettingsViewModel>(), null)
                    }
                }
            }
        }
        // Declared after the content inside the same Box, so it is drawn over it and receives
        // touches first.
        GlassBar(nav = nav, margin = margin, height = barHeight, iconSize = iconSize, labelSize = labelSize,
            labels = ui?.labels ?: emptyMap(),
            selected = tab, onSelect = { tab = it }, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/** Плавающий стеклянный бар: скруглённый, с отступом по краям и полупрозрачной подложкой. */
@Composable
private fun GlassBar(
    nav: NavConfig,
    margin: Dp,
    height: Dp,
    iconSize: Dp,
    labelSize: Float,
    labels: Map<String, String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val themes = LocalThemes.current
    // An invalid or absent colour string falls back to surfaceContainerHigh.
    val configured = parseColor(nav.color)
    val base = configured ?: MaterialTheme.colorScheme.surfaceContainerHigh
    // Opacity outside 0.2–1 falls back to 0.72, so the bar never becomes almost invisible.
    val opacity = nav.opacity?.takeIf { it in 0.2f..1f } ?: 0.72f
    val radius = (nav.radius?.takeIf { it > 0f } ?: 22f).dp
    val shape = RoundedCornerShape(radius)
    // Иконка/надпись: от цвета подложки (тёмная подложка → белые, светлая → почти чёрные).
    val content = if (base.luminance() < 0.45f) Color.White else Color(0xFF101418)
    // Стеклянность = объём (градиент) + тонкий хайлайт-контур + мягкая тень. Одна альфа opacity
    // на все цвета подложки регулирует её прозрачность.
    val top = lerpColor(base, Color.White, 0.16f)
    // The gradient runs 16% toward white at the top to 10% toward black at the bottom. For a base
    // grey of 0.2, top is 0.2 + 0.8 × 0.16 = 0.328 and bottom is 0.2 − 0.2 × 0.10 = 0.18.
    val bottom = lerpColor(base, Color.Black, 0.10f)
    val bg = Brush.verticalGradient(
        colors = listOf(top.copy(alpha = opacity), base.copy(alpha = opacity), bottom.copy(alpha = opacity)),
    )
    // A faint white fade is shown only as a 1dp rim, because the inner background is clipped
    // inside it.
    val glassEdge = Brush.verticalGradient(
        colors = listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.04f)),
    )

    // Modifier order matters. The system-bar padding and margin come before the size, so the bar
    // floats above the edges. The shadow comes before the first clip so it stays outside the
    // shape. The edge brush, then 1dp of padding, then an inner clip with a radius 1dp smaller
    // leave only a thin highlight ring around the main background.
    Box(
        modifier
            .navigationBarsPadding()
            .padding(start = margin, end = margin, bottom = margin)
            .fillMaxWidth()
            .height(height)
            .shadow(elevation = 14.dp, shape = shape, ambientColor = Color.Black.copy(alpha = 0.25f),
                spotColor = Color.Black.copy(alpha = 0.30f))
            .clip(shape)
            .background(glassEdge)   // контур-подсветка
            .padding(1.dp)
            .clip(RoundedCornerShape((radius - 1.dp).coerceAtLeast(0.dp)))
            .background(bg),         // объёмная стеклянная подложка
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index i passed to onSelect is the same value HomeScreen stores in tab.
            TABS.forEachIndexed { i, t ->
                val on = i == selected
                // Each item animates its own tint; unselected items fade to 62% alpha of the
                // contrast colour.
                val tint by animateColorAsState(
                    if (on) content else content.copy(alpha = 0.62f), label = "tab")
                val itemShape = RoundedCornerShape(16.dp)
                val itemBg by animateColorAsState(
                    if (on) content.copy(alpha = 0.14f) else Color.Transparent, label = "tabbg")
                // Uses a theme-supplied icon for this key when its flow yields a value, and
                // otherwise the built-in Material icon.
                val iconDrawable = themes?.flow("icon_${t.key}")?.collectAsState()?.value
                // «стекло» под выбранный пункт: плоский акцент, чтобы выбор читался заметно.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(itemShape)
                        .background(itemBg)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onSelect(i) },
                        )
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (iconDrawable != null) {
                        // Themed images are tinted too, so they follow the selection state like
                        // the fallback icons.
                        Image(iconDrawable, null, Modifier.size(iconSize), colorFilter = ColorFilter.tint(tint))
                    } else {
                        Icon(t.icon, null, Modifier.size(iconSize), tint = tint)
                    }
                    Spacer(Modifier.height(2.dp))
                    // Labels from the theme override the built-in Russian titles, matched by tab
                    // key.
                    val label = labels[t.key] ?: t.title
                    Text(label, color = tint, style = MaterialTheme.typography.labelMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = labelSize.sp)
                }
            }
        }
    }
}

/**
 * Interpolates red, green and blue linearly and always returns an opaque colour, so t = 0 gives a
 * and t = 1 gives b. Callers apply transparency afterwards with copy(alpha).
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    val r = a.red + (b.red - a.red) * t
    val g = a.green + (b.green - a.green) * t
    val b2 = a.blue + (b.blue - a.blue) * t
    return Color(r, g, b2, 1f)
}
