/*
 * Holds one message envelope decoded from JSON, with its sender's account and device, a server
 * timestamp and string content.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three sender and timestamp keys are snake_case in JSON and mapped to camelCase properties;
 * serverTs is kept as an unparsed string.
 */
@Serializable
data class Envelope(
    val guid: String,
    val type: Int,
    @SerialName("source_account_id")
    val sourceAccountId: String,
    @SerialName("source_device_id")
    val sourceDeviceId: Int,
    @SerialName("server_ts")
    val serverTs: String,
    // Если поле отсутствует, конверт считается срочным.
    val urgent: Boolean = true,
    val content: String,
)
