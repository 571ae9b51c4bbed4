/*
 * Produces a key bundle, by default with 100 one-time EC and 50 Kyber prekeys.
 */
package ru.minetix.app.crypto

interface KeyFactory {
    fun generate(
        preKeys: Int = PREKEYS,
        kyberPreKeys: Int = KYBER_PREKEYS,
    ): GeneratedKeys

    companion object {
        const val PREKEYS = 100
        const val KYBER_PREKEYS = 50
    }
}
