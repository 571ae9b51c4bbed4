/*
 * Builds the "account.deviceId" session-key strings and the SignalProtocolAddress values that
 * SignalStore uses.
 */
@file:JvmName("SignalStoreKt")

package ru.minetix.app.crypto

import org.signal.libsignal.protocol.SignalProtocolAddress

/** Ключ Signal-сессии: имя аккаунта + id устройства. */
internal fun SignalProtocolAddress.key() = "$name.$deviceId"

fun address(account: String, device: Int) =
    SignalProtocolAddress(account, device)
