/*
 * The app as a process runs it: MinetixApp with the Hilt graph, MainActivity and its view models,
 * against the stand-in server. The application is made when the test first asks for it, once the
 * Keystore stand-in and the server address are in place.
 */
package ru.minetix.app

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import ru.minetix.app.chat.LinkState
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.app.push.AppVisibility
import ru.minetix.app.ui.registration.RegistrationViewModel
import ru.minetix.app.ui.registration.Step
import ru.minetix.stubs.AndroidKeyStoreProvider
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = MinetixApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MinetixAppTest {
    private val server = StandInServer().start()
    private val phone = "+79161234567"

    @After fun stop() = server.stop()

    @Test fun linkFollowsVisibility() {
        AndroidKeyStoreProvider.install()
        System.setProperty("minetix.server", server.url)
        val app = ApplicationProvider.getApplicationContext<MinetixApp>()
        // the framework makes the manifest's providers at start; Robolectric leaves that to tests
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(AppVisibility.foreground)

        // sign up through the registration view model the activity's graph gives
        val vm = ViewModelProvider(screen.get())[RegistrationViewModel::class.java]
        until { vm.state.value.mode != null }
        vm.onPhoneChange(phone)
        vm.submitPhone()
        until { vm.state.value.step == Step.Code && !vm.state.value.loading }
        vm.onCodeChange(server.sms.lastCode(phone)!!)
        until { vm.state.value.step == Step.Profile }
        vm.submitProfile()
        until { vm.state.value.step == Step.Done }
        until { app.connection.state.value == LinkState.Online }

        // out of sight the link closes; back on screen it opens again
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(AppVisibility.foreground)
        assertTrue(app.connection.state.value == LinkState.Offline)
        screen.start().resume()
        until { app.connection.state.value == LinkState.Online }
    }
}
