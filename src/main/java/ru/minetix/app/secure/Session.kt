package ru.minetix.app.secure

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.minetix.app.net.Tokens

/** Сессия аккаунта: идентификатор, устройство и токены. */
@Serializable
data class Session(
    @SerialName("account_id") val accountId: String,
    @SerialName("device_id") val deviceId: Int,
    val e164: String,
    val name: String,
    val tokens: Tokens,
)
