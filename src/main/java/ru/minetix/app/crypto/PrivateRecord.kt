/*
 * Pairs a key id with its serialized libsignal private record bytes.
 */
package ru.minetix.app.crypto

class PrivateRecord(
    val id: Int,
    val record: ByteArray,
)
