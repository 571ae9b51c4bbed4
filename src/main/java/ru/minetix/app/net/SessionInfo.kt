/*
 * Models one session entry decoded from JSON; only id is required, and any absent snake_case field
 * takes the default shown.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val id: String,
    @SerialName("device_id") val deviceId: Int = 1,
    @SerialName("user_agent") val userAgent: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_used_at") val lastUsedAt: String = "",
    val current: Boolean = false,
)
