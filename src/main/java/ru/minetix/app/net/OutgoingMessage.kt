/*
 * Serializable message: device and registration ids, an integer type and string content.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ids use snake_case JSON keys.
 */
@Serializable
data class OutgoingMessage(
    @SerialName("device_id") val destinationDeviceId: Int,
    @SerialName("registration_id") val destinationRegistrationId: Int,
    val type: Int,
    val content: String,
)
