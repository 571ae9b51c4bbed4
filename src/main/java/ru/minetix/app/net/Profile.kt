package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Профиль: никнейм в открытом виде + зашифрованная часть. */
@Serializable
data class Profile(
    @SerialName("account_id") val accountId: String,
    val nickname: String? = null,
    @SerialName("profile_ciphertext") val profileCiphertext: String? = null,
    @SerialName("profile_version") val profileVersion: Int = 0,
    /** Ключ профиля; пустая строка, если сервер его не прислал. */
    @SerialName("identity_key") val identityKey: String = "",
    /** Аватар в зашифрованном виде. */
    @SerialName("avatar_ciphertext") val avatarCiphertext: String? = null,
)
