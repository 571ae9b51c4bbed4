/*
 * Privacy settings serialized with snake_case keys, where both flags default to null so either can
 * be left unset.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyBody(
    @SerialName("discoverable_by_phone") val discoverableByPhone: Boolean? = null,
    @SerialName("show_last_seen") val showLastSeen: Boolean? = null,
)
