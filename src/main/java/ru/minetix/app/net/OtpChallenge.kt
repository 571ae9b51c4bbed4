/*
 * Decodes a one-time-code challenge from snake_case JSON keys, keeping the expiry as unparsed
 * text.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing channel and code_length keys decode as sms and 6.
 */
@Serializable
data class OtpChallenge(
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("resend_after") val resendAfter: Int,
    val channel: String = "sms",
    @SerialName("code_length") val codeLength: Int = 6,
)
