package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Набор ключей устройства; одноразовый prekey может отсутствовать. */
@Serializable
data class BundleDevice(
    @SerialName("device_id") val deviceId: Int,
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("signed_prekey") val signedPreKey: SignedPreKeyDto,
    @SerialName("kyber_prekey") val kyberPreKey: SignedPreKeyDto,
    val prekey: PreKeyDto? = null,
)
