/*
 * Where the authenticated HTTP client reads the current tokens, stores refreshed ones and reports a
 * session the server no longer accepts. SecretStore implements it.
 */
package ru.minetix.app.net

interface TokenProvider {
    fun current(): Tokens?

    fun update(tokens: Tokens)

    fun sessionEnded()
}
