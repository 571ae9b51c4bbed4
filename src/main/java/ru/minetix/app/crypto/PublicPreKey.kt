/*
 * Public key bytes by id; the signature is null for unsigned keys.
 */
package ru.minetix.app.crypto

class PublicPreKey(
    val id: Int,
    val publicKey: ByteArray,
    val signature: ByteArray? = null,
)
