/*
 * Serializable request body pairing e164 with an optional challenge_id that defaults to null.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestBody(
    val e164: String,
    @SerialName("challenge_id") val challengeId: String? = null,
)
