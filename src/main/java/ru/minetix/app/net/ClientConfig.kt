package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Настройки клиента; у всех полей есть значения по умолчанию. */
@Serializable
data class ClientConfig(
    @SerialName("min_app_version") val minAppVersion: Int = 1,
    @SerialName("otp_length") val otpLength: Int = 6,
    @SerialName("otp_channel") val otpChannel: String = "sms",
    @SerialName("registration_mode") val registrationMode: String = "otp",
    val notice: String? = null,
)
