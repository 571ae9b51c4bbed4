/*
 * The app's start under Robolectric: MinetixApp and MainActivity as the app builds them, against
 * the stand-in server (simple registration mode), which the class starts before MinetixApp is
 * created. With no session the first screen is registration; registering there stores the session,
 * and the next start opens the chats tab. Then the home shell: its four tabs, Back, and the
 * server's theme. The first test is also the README's start: it prints each first screen.
 */
package ru.minetix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.minetix.app.data.Themes
import ru.minetix.stubs.AndroidKeyStoreProvider
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = MinetixApp::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The manifest's startup provider, which Android installs before the app starts and Robolectric
     * does not: it starts ProcessLifecycleOwner, whose ON_START makes MinetixApp connect and fetch
     * the server's theme.
     */
    @Before fun installProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.minetix.app.androidx-startup")
    }

    private fun shown(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun print(start: String) = println("── $start\n" + rule.onRoot().printToString(Int.MAX_VALUE))

    /** Registration as a user goes through it in the simple mode: nickname, phone, the button. */
    private fun register() {
        shown("Зарегистрироваться")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("anna_k")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("9161234567")
        rule.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
        shown(CHATS)
    }

    @Test fun firstStartRegistersAndNextStartOpensChats() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("Регистрация")
            print("Первый запуск: сессии нет")
            register()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            shown(CHATS)
            print("Следующий запуск: сессия есть")
            rule.onNodeWithText("Регистрация").assertDoesNotExist()
        }
    }

    @Test fun tabsOpenTheirScreensInTheServersTheme() = ActivityScenario.launch(MainActivity::class.java).use { start ->
        register()
        // the server's tab labels stand in place of the built-in ones, the screens keep their titles
        shown("Беседы")
        for ((tab, title) in listOf("Вызовы" to "Звонки", "Я" to "Профиль", "Опции" to "Настройки")) {
            rule.onNodeWithText(tab).performClick()
            shown(title)
            rule.onNodeWithText(CHATS).assertDoesNotExist()
        }
        start.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shown(CHATS)

        // the title cycles through the server's phrases in its font; the chat wallpaper under the list comes too
        shown("Здесь говорят шёпотом")
        lateinit var themes: Themes
        start.onActivity { themes = it.themes }
        rule.waitUntil(30_000) { themes.font.value != null && themes.flow("chat").value != null }
        val layout = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText("Здесь говорят шёпотом").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
        assertEquals(themes.font.value, layout.single().layoutInput.style.fontFamily)
    }

    companion object {
        private val server = StandInServer("simple")
        /** The chats tab of a new account: its empty list. */
        private const val CHATS = "Пока нет переписок"

        @BeforeClass @JvmStatic fun serve() {
            server.start()
            AndroidKeyStoreProvider.install()
            System.setProperty("minetix.server", server.url)
        }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}
