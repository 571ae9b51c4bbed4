package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Bodies ──────────────────────────────────────────────────────────────

@Serializable
data class OutgoingMessages(
    @SerialName("client_guid") val clientGuid: String?,
    @SerialName("messages") val payloads: List<OutgoingMessage>,
    val urgent: Boolean = true,
    val ephemeral: Boolean = false,
)
