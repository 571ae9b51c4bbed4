/*
 * Kotlinx-serializable record of a registration token and two boolean flags.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps each property to its snake_case JSON key.
 */
@Serializable
data class OtpVerified(
    @SerialName("registration_token") val registrationToken: String,
    @SerialName("account_exists") val accountExists: Boolean,
    @SerialName("registration_lock") val registrationLock: Boolean,
)
