package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Серверные настройки приватности. */
@Serializable
data class PrivacyState(
    @SerialName("discoverable_by_phone") val discoverableByPhone: Boolean = true,
    @SerialName("registration_lock") val registrationLock: Boolean = false,
    @SerialName("show_last_seen") val showLastSeen: Boolean = true,
)
