/*
 * Encrypts one plaintext separately for every peer device with a stored session, giving one
 * OutgoingMessage per device with base64 ciphertext.
 */
package ru.minetix.app.chat

import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.message.CiphertextMessage
import ru.minetix.app.crypto.address
import ru.minetix.app.net.OutgoingMessage

/** Шифрует сообщение для каждого устройства собеседника; если сессий ещё нет, сначала заводит их. */
suspend fun Messenger.buildOutgoingMessages(peerId: String, plain: ByteArray): List<OutgoingMessage> {
    // With no sessions yet, startSessions gets "*", and the device list is read again so new
    // sessions are used; if none appear, the result is empty.
    if (store.devicesWithSessions(peerId).isEmpty()) startSessions(peerId, "*")
    return store.devicesWithSessions(peerId).map { deviceId ->
        val cipher = SessionCipher(store, address(peerId, deviceId))
        val ciphertext = cipher.encrypt(plain)
        // Prekey ciphertexts are sent as type 3 and all others as type 1, the codes
        // decryptEnvelope reads back.
        OutgoingMessage(
            destinationDeviceId = deviceId,
            destinationRegistrationId = cipher.remoteRegistrationId,
            type = if (ciphertext.type == CiphertextMessage.PREKEY_TYPE) 3 else 1,
            content = enc.encodeToString(ciphertext.serialize()),
        )
    }
}
