/*
 * What the screen tests share: an installation registered on the stand-in server (with the SMS code
 * from its log), and an ActivityResultRegistry that plays the system's side of a launcher (the
 * permission dialog, the QR scanner, the photo picker) by answering each launch at once.
 */
package ru.minetix.app.ui

import android.content.Intent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import kotlinx.coroutines.runBlocking
import ru.minetix.app.di.TestDevice
import ru.minetix.app.net.ProfileUpdate
import ru.minetix.stubs.server.StandInServer

/** Registers [e164] under [name] (and [nickname], if given); gives the account id. */
fun TestDevice.register(server: StandInServer, e164: String, name: String, nickname: String? = null): String = runBlocking {
    val c = registration.requestCode(e164)
    val v = registration.verify(c.challengeId, server.sms.lastCode(e164)!!)
    registration.register(e164, v.registrationToken, name, null).accountId
        .also { if (nickname != null) api.updateProfile(ProfileUpdate(nickname = nickname)) }
}

/** Answers every launch with [answer]'s result code and data for the launched contract. */
class Answers(private val answer: (ActivityResultContract<*, *>) -> Pair<Int, Intent?>) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            val (code, data) = answer(contract)
            dispatchResult(requestCode, code, data)
        }
    }
}
