/*
 * Serializable challenge id and code; only challengeId gets a renamed JSON key.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyBody(
    @SerialName("challenge_id") val challengeId: String,
    val code: String,
)
