/*
 * Presence state decoded from JSON, where absent keys fall back to not visible, offline and no
 * last-seen time.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Presence(
    val visible: Boolean = false,
    val online: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
