/*
 * The app's start under Robolectric: MinetixApp and MainActivity as the app builds them, against
 * the stand-in server (simple registration mode), which the class starts before MinetixApp is
 * created. With no session the first screen is registration; registering there stores the session,
 * and the next start opens the chats tab. Then the home shell: its four tabs, Back, and the
 * server's theme; the registration PIN in settings; a session ended from another phone's settings;
 * a tapped notification's chat. The first test is also the README's start: it prints each first
 * screen.
 */
package ru.minetix.app

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.compose.ui.text.TextLayoutResult
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.minetix.app.data.Themes
import ru.minetix.app.di.TestDevice
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.net.Profile
import ru.minetix.app.ui.register
import ru.minetix.app.ui.settings.SettingsScreen
import ru.minetix.app.ui.settings.SettingsViewModel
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
    private fun register(nickname: String = "anna_k", phone: String = "9161234567") {
        shown("Зарегистрироваться")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(nickname)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(phone)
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

    /**
     * Tall enough for the whole settings tab. Robolectric's screen stays 320dp wide: on a wider one
     * a text field in a dialog never settles under Robolectric (robolectric/robolectric#8460).
     */
    @Config(qualifiers = "h1400dp")
    @Test fun settingsTurnTheRegistrationPinOnAndOff() = ActivityScenario.launch(MainActivity::class.java).use {
        register()
        rule.onNodeWithText("Опции").performClick()
        val pin = rule.onAllNodes(isToggleable())[4] // the tab's fifth switch
        rule.waitUntil(30_000) { runCatching { pin.assertIsEnabled() }.isSuccess }
        fun dialog(digits: String, button: String) {
            pin.performClick()
            rule.onNodeWithText("PIN").performTextReplacement(digits)
            rule.onNodeWithText(button).performClick()
        }
        dialog("2468", "Включить")
        shown("PIN регистрации включён. Запомните его.")
        pin.assertIsOn()
        assertTrue(locked())
        dialog("1357", "Выключить")
        shown("Неверный PIN")
        pin.assertIsOn()
        assertTrue(locked())
        dialog("2468", "Выключить")
        shown("PIN регистрации выключен")
        pin.assertIsOff()
        assertFalse(locked())
    }

    @Config(qualifiers = "h1400dp")
    @Test fun anotherPhoneOfTheNumberEndsThisOnesSessionFromItsSettings() = ActivityScenario.launch(MainActivity::class.java).use { first ->
        register("anna_r", "9167654321")
        lateinit var app: MinetixApp
        first.onActivity { app = it.application as MinetixApp }
        val peer = UUID.randomUUID().toString()
        runBlocking { app.messenger.openConversation(Profile(peer, "boris")) }

        // the second phone's settings list the first one's session until its «Выйти»
        val second = TestDevice.other(server, "second")
        second.register(server, "+79167654321", "Аня")
        ActivityScenario.launch(ComponentActivity::class.java).use { settings ->
            settings.onActivity { it.setContent { SettingsScreen(SettingsViewModel(second.api, second.prefs, second.messenger), null) } }
            shown("Этот телефон")
            rule.onNodeWithText("Выйти").performClick()
            shown("Сеанс завершён")
            rule.onNodeWithText("Выйти").assertDoesNotExist()
        }
        shown("Регистрация")
        assertNull(app.sessions.session.value)
        assertNull(runBlocking { app.messenger.chat.conversation(peer) })
    }

    @Test fun aTappedNotificationOpensItsPeersChatOnce() {
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        register()
        val app = start.get().application as MinetixApp
        val (darya, pavel) = listOf("Дарья", "Павел").map { name ->
            UUID.randomUUID().toString().also { runBlocking { app.messenger.openConversation(Profile(it, null), name) } }
        }
        fun tap(peer: String) {
            start.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PEER, peer))
            rule.waitForIdle()
        }
        /** The chat of [name] is on screen: the list, which shows [other] too, is not. */
        fun chatOf(name: String, other: String) {
            shown(name)
            rule.waitUntil(30_000) { rule.onAllNodesWithText(other).fetchSemanticsNodes().isEmpty() }
        }
        shown("Павел")
        tap(darya)
        chatOf("Дарья", "Павел")
        tap(pavel)
        chatOf("Павел", "Дарья")
        tap(pavel)
        start.get().onBackPressedDispatcher.onBackPressed()
        chatOf("Дарья", "Павел")
        start.get().onBackPressedDispatcher.onBackPressed()
        shown("Павел")
        shown("Дарья")
    }

    /** The registration lock of the first account's number, as a phone that verifies it sees it. */
    private fun locked() = runBlocking {
        val api = MinetixApi(server.url, OkHttpClient())
        api.verifyOtp(api.requestOtp("+79161234567").challengeId, server.sms.lastCode("+79161234567")!!).registrationLock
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
