/*
 * Models an error response body decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body lacking any key still decodes, and absent optional
 * fields become null.
 */
@Serializable
data class ErrorBody(
    val code: String = "error",
    val message: String = "",
    @SerialName("retry_after") val retryAfter: Int? = null,
    @SerialName("attempts_left") val attemptsLeft: Int? = null,
    @SerialName("missing_devices") val missingDevices: List<Int>? = null,
    @SerialName("extra_devices") val extraDevices: List<Int>? = null,
    @SerialName("stale_devices") val staleDevices: List<Int>? = null,
)
