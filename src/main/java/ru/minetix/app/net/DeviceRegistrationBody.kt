package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело запроса регистрации устройства: токен регистрации, необязательный PIN,
 * идентификационный ключ, подписанные ключи и наборы одноразовых ключей.
 */
@Serializable
data class DeviceRegistrationBody(
    @SerialName("registration_token") val registrationToken: String,
    /** PIN регистрации; null, если не задан. */
    @SerialName("registration_pin") val twoFactorPin: String? = null,
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("identity_key") val identityKey: String,
    @SerialName("signed_prekey") val signedPreKey: SignedPreKeyDto,
    @SerialName("kyber_last_resort") val kyberLastResort: SignedPreKeyDto,
    @SerialName("prekeys") val oneTimePreKeys: List<PreKeyDto>,
    @SerialName("kyber_prekeys") val oneTimeKyberPreKeys: List<SignedPreKeyDto>,
    // Зашифрованное имя, передаётся сразу при регистрации
    @SerialName("name_ciphertext") val encryptedName: String? = null,
)
