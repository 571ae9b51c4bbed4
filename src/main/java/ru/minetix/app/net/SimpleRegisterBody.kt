/*
 * Request body of the server's simple registration mode: the phone number and the chosen nickname.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class SimpleRegisterBody(val e164: String, val nickname: String)
