/*
 * Decrypts an incoming envelope with the session for its sender account and device, choosing the
 * libsignal message parser by envelope type.
 */
package ru.minetix.app.chat

import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import ru.minetix.app.crypto.address
import ru.minetix.app.net.Envelope

/** Расшифровка конверта libsignal-ом; для прочих типов конверта null. */
fun Messenger.decryptEnvelope(e: Envelope): ByteArray? {
    val cipher = SessionCipher(store, address(e.sourceAccountId, e.sourceDeviceId))
    // Content is decoded from base64 before the type is checked, so invalid base64 throws even for
    // unknown types.
    val body = dec.decode(e.content)
    return when (e.type) {
        // Type 1 is a normal Signal message and type 3 a prekey message.
        1 -> cipher.decrypt(SignalMessage(body))
        3 -> cipher.decrypt(PreKeySignalMessage(body))
        else -> null
    }
}
