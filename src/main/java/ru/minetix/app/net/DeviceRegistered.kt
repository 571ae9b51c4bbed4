/*
 * Models a device registration result that kotlinx.serialization reads from snake_case keys,
 * nesting a Tokens object.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without a SerialName, tokens keeps its property name as its JSON key.
 */
@Serializable
data class DeviceRegistered(
    @SerialName("account_id") val accountId: String,
    @SerialName("device_id") val deviceId: Int,
    @SerialName("new_account") val newAccount: Boolean,
    val tokens: Tokens,
)
