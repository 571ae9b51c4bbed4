/*
 * Themes against the stand-in server: refresh() takes its UI config and theme files, and the next
 * start finds them in the cache on disk while the server is gone.
 */
package ru.minetix.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.minetix.app.net.MinetixApi
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ThemesTest {
    private val server = StandInServer().start()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After fun stop() { runCatching { server.stop() } }

    private fun themes() = Themes(ctx, MinetixApi(server.url, OkHttpClient()), CoroutineScope(Dispatchers.IO))

    @Test fun serverThemeIsAppliedAndCachedForTheNextStart() = runBlocking {
        val live = themes()
        live.refresh()
        assertEquals(listOf("Здесь говорят шёпотом", "Только вы двое"), live.ui.value?.phrases)
        assertEquals(128, live.flow("chat").value?.height)

        server.stop()
        val cached = themes()
        withTimeout(10_000) { cached.flow("chat").first { it != null } }
        assertEquals(live.ui.value, cached.ui.value)
        // Offline, refresh fails and the cached theme stays.
        assertTrue(runCatching { cached.refresh() }.isFailure)
        assertNotNull(cached.flow("chat").value)
        assertNotNull(cached.ui.value)
    }
}
