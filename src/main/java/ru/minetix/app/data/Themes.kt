/*
 * Server-supplied themes. The UI config comes from /v1/ui; the theme files listed by /v1/themes
 * (tab icons "icon_<tab>", wallpapers under the screen's name, the font "font") are downloaded into
 * filesDir/themes and exposed as flows. The cached files are loaded on construction, so the last
 * theme shows before the server answers; refresh() fetches again and downloads only the entries
 * whose hash changed. LocalThemes hands the instance to the screens, and ThemedBackground draws a
 * screen's wallpaper over its base colour.
 */
package ru.minetix.app.data

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Typeface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.apiJson

/** Темы с сервера: UI-конфиг, шрифт и картинки (иконки вкладок, обои экранов), с кэшем на диске. */
class Themes(ctx: Context, private val api: MinetixApi, scope: CoroutineScope) {
    private val dir = File(ctx.filesDir, "themes")
    private val uiFile = File(dir, "ui.json")
    private val indexFile = File(dir, "index.json")
    private val index = MapSerializer(String.serializer(), String.serializer())
    private val lock = Mutex()

    private val _ui = MutableStateFlow<UiConfig?>(null)
    val ui: StateFlow<UiConfig?> = _ui
    private val _font = MutableStateFlow<FontFamily?>(null)
    val font: StateFlow<FontFamily?> = _font
    private val images = ConcurrentHashMap<String, MutableStateFlow<ImageBitmap?>>()

    init {
        scope.launch(Dispatchers.IO) { lock.withLock { load() } }
    }

    /** Картинка темы по ключу (`icon_chats`, обои `chat`…); null, пока её нет. */
    fun flow(key: String): StateFlow<ImageBitmap?> = images.getOrPut(key) { MutableStateFlow(null) }

    /** Заново берёт конфиг и каталог тем, скачивает изменившиеся файлы и перечитывает кэш. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        lock.withLock {
            dir.mkdirs()
            val raw = api.uiRaw()
            if (raw.isBlank()) uiFile.delete() else {
                apiJson.decodeFromString(UiConfig.serializer(), raw) // битый конфиг не кэшируем
                uiFile.writeText(raw)
            }
            // Keys become file names, so only plain names are taken: no paths, no clash with the
            // .json files.
            val catalog = api.themes().filterKeys { it.matches(KEY) }
            val known = runCatching { apiJson.decodeFromString(index, indexFile.readText()) }.getOrDefault(emptyMap())
            for ((key, info) in catalog) {
                val file = File(dir, key)
                if (known[key] != info.hash || !file.exists()) api.downloadTheme(info.path, file)
            }
            (known.keys - catalog.keys).forEach { File(dir, it).delete() }
            indexFile.writeText(apiJson.encodeToString(index, catalog.mapValues { it.value.hash }))
            load()
        }
    }

    /** Перечитывает кэш: конфиг, шрифт и все картинки; пропавшие файлы дают null. */
    private fun load() {
        _ui.value = runCatching { apiJson.decodeFromString(UiConfig.serializer(), uiFile.readText()) }.getOrNull()
        val fontFile = File(dir, "font")
        _font.value = if (!fontFile.exists()) null else runCatching {
            FontFamily(Typeface(android.graphics.Typeface.createFromFile(fontFile)))
        }.getOrNull()
        dir.listFiles { f -> f.name.matches(KEY) && f.name != "font" }?.forEach { images.getOrPut(it.name) { MutableStateFlow(null) } }
        for ((key, state) in images) {
            val f = File(dir, key)
            state.value = if (f.exists()) BitmapFactory.decodeFile(f.path)?.asImageBitmap() else null
        }
    }

    private companion object {
        val KEY = Regex("[a-z0-9_]+")
    }
}

/** Темы для экранов; null — без тем (превью, тесты), все вызывающие это допускают. */
val LocalThemes = staticCompositionLocalOf<Themes?> { null }

/** Фон экрана [screen]: цвет [base], поверх — обои темы с ключом [screen] и прозрачностью [alpha]. */
@Composable
fun ThemedBackground(screen: String, base: Color, alpha: Float, content: @Composable () -> Unit) {
    val wallpaper = LocalThemes.current?.flow(screen)?.collectAsState()?.value
    Box(Modifier.fillMaxSize().background(base)) {
        if (wallpaper != null) {
            Image(wallpaper, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = alpha)
        }
        content()
    }
}
