/*
 * For each stale device listed on the ApiException, deletes the stored session with that peer
 * device and then starts a new one.
 */
package ru.minetix.app.chat

import ru.minetix.app.crypto.address
import ru.minetix.app.net.ApiException

/** Закрываем сессии устаревших устройств и заводим их заново. */
suspend fun Messenger.resetStaleSessions(e: ApiException, peerId: String) {
    for (deviceId in e.staleDevices) {
        store.deleteSession(address(peerId, deviceId))
        startSessions(peerId, deviceId.toString())
    }
}
