package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Частичное обновление профиля; все поля необязательны и по умолчанию null.
 */
@Serializable
data class ProfileUpdate(
    val nickname: String? = null,
    @SerialName("profile_ciphertext") val encryptedName: String? = null,
    @SerialName("avatar_ciphertext") val avatar: String? = null,
)
