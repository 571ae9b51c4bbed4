/*
 * Stands in for the push service (FCM) the messenger server wakes devices through. Nothing leaves
 * the machine: each push is written to this sender's log as the device token it was addressed to,
 * where a test, playing Google's push server, reads it and delivers it to the app's PushService.
 */
package ru.minetix.stubs.server

import java.util.concurrent.CopyOnWriteArrayList

class PushSender {
    val log: MutableList<String> = CopyOnWriteArrayList()

    fun send(fcmToken: String) {
        log += fcmToken
    }
}
