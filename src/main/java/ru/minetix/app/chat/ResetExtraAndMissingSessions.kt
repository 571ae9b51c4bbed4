/*
 * Uses the device lists on an ApiException to drop sessions with the peer's extra devices and
 * start sessions for its missing ones.
 */
package ru.minetix.app.chat

import ru.minetix.app.crypto.address
import ru.minetix.app.net.ApiException

/** Закрываем сессии лишних устройств и заводим сессии для недостающих. */
suspend fun Messenger.resetExtraAndMissingSessions(e: ApiException, peerId: String) {
    e.extraDevices.forEach { deviceId -> store.deleteSession(address(peerId, deviceId)) }
    // Missing device ids are passed on as strings, the form startSessions takes.
    for (deviceId in e.missingDevices) startSessions(peerId, deviceId.toString())
}
