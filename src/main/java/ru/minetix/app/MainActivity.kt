/*
 * Builds the app's navigation graph and drives it from two outside streams: the session manager's
 * ended flag and a shared flow of chat-open requests. The start route is chosen from the current
 * session, and screens move on through callbacks that call the nav controller. Each destination
 * gets its own view model from Hilt. Both streams are handled by effects keyed on their values, so
 * each effect runs again whenever its value changes.
 */
package ru.minetix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import ru.minetix.app.data.LocalThemes
import ru.minetix.app.data.SessionManager
import ru.minetix.app.data.Themes
import ru.minetix.app.ui.chat.ChatScreen
import ru.minetix.app.ui.chat.ChatViewModel
import ru.minetix.app.ui.chat.SafetyScreen
import ru.minetix.app.ui.chat.SafetyViewModel
import ru.minetix.app.ui.chats.CallsScreen
import ru.minetix.app.ui.chats.CallsViewModel
import ru.minetix.app.ui.chats.NewChatScreen
import ru.minetix.app.ui.chats.NewChatViewModel
import ru.minetix.app.ui.home.HomeScreen
import ru.minetix.app.ui.profile.ProfileScreen
import ru.minetix.app.ui.profile.ProfileViewModel
import ru.minetix.app.ui.registration.RegistrationScreen
import ru.minetix.app.ui.registration.RegistrationViewModel
import ru.minetix.app.ui.settings.SettingsScreen
import ru.minetix.app.ui.settings.SettingsViewModel
import ru.minetix.core.designsystem.MinetixTheme

/**
 * Единственная активность приложения: тема, темы сервера и корневая навигация. Чат, который
 * просит открыть уведомление (extra [EXTRA_PEER]), приходит при запуске или, пока активность
 * открыта (singleTop), в onNewIntent.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var sessions: SessionManager
    @Inject lateinit var themes: Themes

    /** Чат, который просит открыть уведомление; AppRoot открывает его и сбрасывает в null. */
    private val openRequests = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // After a configuration change the same intent comes again: its chat was already opened.
        if (savedInstanceState == null) openRequests.value = intent?.getStringExtra(EXTRA_PEER)
        setContent {
            val font by themes.font.collectAsState()
            val scale = themes.ui.collectAsState().value?.textScale?.takeIf { it > 0f }
            val density = LocalDensity.current
            MinetixTheme(font = font) {
                CompositionLocalProvider(
                    LocalThemes provides themes,
                    // text_scale of the theme multiplies the user's own font scale
                    LocalDensity provides
                        if (scale == null) density else Density(density.density, density.fontScale * scale),
                ) {
                    AppRoot(sessions, openRequests)
                }
            }
        }
    }

    // launchMode singleTop: a notification tapped while the app is open arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_PEER)?.let { openRequests.value = it }
    }

    companion object {
        /** Extra of the intent that opens a chat: the peer's account id. */
        const val EXTRA_PEER = "peer"
    }
}

/**
 * Корневая навигация.
 * Есть сессия → сразу экран чатов; нет → регистрация.
 */
@Composable
private fun AppRoot(manager: SessionManager, openRequests: MutableStateFlow<String?>) {
    val nav = rememberNavController()
    val ended by manager.ended.collectAsStateWithLifecycle()
    val pendingOpen by openRequests.collectAsStateWithLifecycle()

    // The session is read as a snapshot here, not collected, so later navigation comes only from
    // the ended flag, screen callbacks and open requests.
    val start = if (manager.session.value != null) Routes.CHATS else Routes.REGISTRATION

    // Сессия завершена — возвращаемся на регистрацию, сбрасывая стек.
    LaunchedEffect(ended) {
        if (ended) {
            nav.navigate(Routes.REGISTRATION) {
                // Popping up to the graph root clears every entry, so Back cannot reach screens
                // left from the ended session.
                popUpTo(0)
            }
        }
    }

    NavHost(navController = nav, startDestination = start) {
        composable(Routes.REGISTRATION) {
            val vm: RegistrationViewModel = hiltViewModel()
            RegistrationScreen(vm = vm, onDone = {
                nav.navigate(Routes.CHATS) {
                    // Registration is removed along with the push, so Back from chats leaves the
                    // app instead of returning to the form.
                    popUpTo(Routes.REGISTRATION) { inclusive = true }
                }
            })
        }

        composable(Routes.CHATS) {
            HomeScreen(
                onOpenChat = { peer -> nav.navigate(Routes.chat(peer)) },
                onNewChat = { nav.navigate(Routes.NEW_CHAT) },
                onLoggedOut = {
                    nav.navigate(Routes.REGISTRATION) {
                        // Chats is removed before registration is pushed, so after a wipe the back
                        // stack holds only registration.
                        popUpTo(Routes.CHATS) { inclusive = true }
                    }
                },
            )
        }

        composable(Routes.NEW_CHAT) {
            val vm: NewChatViewModel = hiltViewModel()
            NewChatScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onOpen = { peer ->
                    nav.navigate(Routes.chat(peer)) {
                        // New_chat is replaced by the chat, so Back from the opened chat skips the
                        // picker and returns to the screen below it.
                        popUpTo(Routes.NEW_CHAT) { inclusive = true }
                    }
                },
            )
        }

        composable(
            Routes.CHAT,
            arguments = listOf(navArgument("peerId") { type = NavType.StringType }),
        ) {
            val vm: ChatViewModel = hiltViewModel()
            ChatScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onSafetyNumber = { nav.navigate(Routes.safety(vm.peerId)) },
            )
        }

        composable(
            Routes.SAFETY,
            arguments = listOf(navArgument("peerId") { type = NavType.StringType }),
        ) {
            val vm: SafetyViewModel = hiltViewModel()
            SafetyScreen(vm = vm, onBack = { nav.popBackStack() })
        }

        composable(Routes.SETTINGS) {
            val vm: SettingsViewModel = hiltViewModel()
            SettingsScreen(vm = vm, onBack = { nav.popBackStack() })
        }

        composable(Routes.CALLS) {
            val vm: CallsViewModel = hiltViewModel()
            CallsScreen(
                vm = vm,
                onBack = { nav.popBackStack() },
                onOpenChat = { peer -> nav.navigate(Routes.chat(peer)) },
            )
        }

        composable(Routes.PROFILE) {
            val vm: ProfileViewModel = hiltViewModel()
            ProfileScreen(vm = vm, onBack = { nav.popBackStack() })
        }
    }

    // Запрос на открытие чата: переходим в него, если есть сессия,
    // затем сбрасываем запрос.
    LaunchedEffect(pendingOpen) {
        // Resetting the flow to null below runs this effect again, and that run stops here.
        val peer = pendingOpen ?: return@LaunchedEffect
        if (manager.session.value != null) {
            // Every chat shares the route chat/{peerId}, so single top only when the chat on top is
            // this peer's: a repeated request for it does not push a second copy.
            nav.navigate(Routes.chat(peer)) { launchSingleTop = nav.currentBackStackEntry?.arguments?.getString("peerId") == peer }
        }
        // The request is cleared even when there is no session, so it is dropped and not replayed
        // after registration.
        openRequests.value = null
    }
}
