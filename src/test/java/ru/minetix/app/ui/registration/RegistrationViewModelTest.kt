/*
 * Registration as the screen drives it: RegistrationViewModel over the app's RegistrationRepository
 * and SessionManager, against the stand-in server, whose SMS log gives the codes.
 */
package ru.minetix.app.ui.registration

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.minetix.app.di.TestDevice
import ru.minetix.app.di.TestDevice.Companion.until
import ru.minetix.stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class RegistrationViewModelTest {
    private var server = StandInServer().start()
    private val phone = "+79161234567"

    @After fun stop() = server.stop()

    /**
     * Returns the view model only once its state has a mode, so no test acts before the mode is
     * known.
     */
    private fun viewModel(device: TestDevice) = RegistrationViewModel(device.registration).also { vm ->
        until { vm.state.value.mode != null }
    }

    /** Phone step → code step, with the SMS sent. */
    private fun toCode(vm: RegistrationViewModel) {
        // Ten digits with no country code; the session later holds it as +79161234567.
        vm.onPhoneChange("9161234567")
        vm.submitPhone()
        until { vm.state.value.step == Step.Code && !vm.state.value.loading }
    }

    @Test fun smsCodeRegistersAndStoresTheSession() {
        val device = TestDevice(server)
        val vm = viewModel(device)
        toCode(vm)
        // the number can be changed, and the code comes again only after its countdown
        assertTrue(vm.back())
        assertEquals(Step.Phone, vm.state.value.step)
        toCode(vm)
        // Counts the SMS before the resends. The first resend, inside the countdown, sends
        // nothing. Only after the main looper's clock is moved 60 seconds does the second one add
        // exactly one.
        val sent = server.sms.log.size
        vm.resend()
        assertEquals(sent, server.sms.log.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        vm.resend()
        until { server.sms.log.size == sent + 1 && !vm.state.value.loading }

        // Entering the code alone is enough; no submit call is made before the profile step comes.
        vm.onCodeChange(server.sms.lastCode(phone)!!)
        until { vm.state.value.step == Step.Profile }
        vm.onNameChange("Аня")
        vm.submitProfile()
        until { vm.state.value.step == Step.Done }

        val session = device.secrets.session.value!!
        assertEquals(phone, session.e164)
        assertEquals("Аня", session.name)
        // Registration also left an identity key on the device.
        runBlocking { assertNotNull(device.keys.identity()) }
    }

    @Test fun wrongCodeShowsTheServerMessage() {
        val vm = viewModel(TestDevice(server))
        toCode(vm)
        // Picks a six-digit code sure to differ from the one sent.
        val wrong = if (server.sms.lastCode(phone) == "000000") "111111" else "000000"
        vm.onCodeChange(wrong)
        until { vm.state.value.message != null }
        // One wrong code leaves two attempts, clears the code field and keeps the step at Code.
        assertEquals("Неверный код. Осталось попыток: 2", vm.state.value.message)
        assertEquals(Step.Code, vm.state.value.step)
        assertEquals("", vm.state.value.code)
    }

    @Test fun simpleModeTakesNicknameAndPhone() {
        // Restarts on a server in simple mode, where a nickname and phone finish registration with
        // no SMS; the nickname becomes the session's name.
        server.stop()
        server = StandInServer("simple").start()
        val device = TestDevice(server)
        val vm = viewModel(device)
        vm.onNicknameChange("anna_k")
        vm.onPhoneChange("9161234567")
        vm.submitPhone()
        until { vm.state.value.step == Step.Done }
        assertEquals("anna_k", device.secrets.session.value!!.name)
        assertTrue(server.sms.log.isEmpty())
    }

    @Test fun lockedNumberAsksForPinAndTellsAttemptsLeft() {
        // the number's first owner sets a registration PIN
        val first = TestDevice.other(server, "first")
        runBlocking {
            // The first owner registers straight through the repository. It requests a code,
            // verifies it by challenge id to get a registration token, registers, then sets PIN
            // 2468.
            val c = first.registration.requestCode(phone)
            val v = first.registration.verify(c.challengeId, server.sms.lastCode(phone)!!)
            first.registration.register(phone, v.registrationToken, "Аня", null)
            first.api.setPin("2468")
        }

        val device = TestDevice(server)
        val vm = viewModel(device)
        toCode(vm)
        vm.onCodeChange(server.sms.lastCode(phone)!!)
        until { vm.state.value.step == Step.Pin }
        // A wrong PIN keeps the step at Pin with four attempts left and stores no session.
        vm.onPinChange("1357")
        vm.submitPin()
        vm.submitProfile()
        until { vm.state.value.step == Step.Pin && !vm.state.value.loading }
        assertEquals("Неверный PIN. Осталось попыток: 4", vm.state.value.message)
        assertNull(device.secrets.session.value)

        vm.onPinChange("2468")
        vm.submitPin()
        vm.submitProfile()
        until { vm.state.value.step == Step.Done }
        assertNotNull(device.secrets.session.value)
    }
}
