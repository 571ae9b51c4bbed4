/*
 * Shared helpers: base64 codecs for ciphertext, UUID-to-bytes conversion and hex encoding.
 */
@file:JvmName("MessengerKt")

package ru.minetix.app.chat

import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID

private const val TAG = "Messenger"

internal val enc: Base64.Encoder = Base64.getEncoder()

internal val dec: Base64.Decoder = Base64.getDecoder()

fun uuidBytes(id: String): ByteArray {
    val u = UUID.fromString(id)

    // Gives 16 big-endian bytes, the most significant half first.
    return ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()
}

/**
 * A negative byte prints as two unsigned digits, so -1 gives "ff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun String.unhex(): ByteArray =

    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
