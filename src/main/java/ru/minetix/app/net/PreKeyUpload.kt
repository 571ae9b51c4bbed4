/*
 * Upload body with two prekey lists; either list defaults to empty, so decoding tolerates a
 * missing field.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreKeyUpload(
    val prekeys: List<PreKeyDto> = emptyList(),
    @SerialName("kyber_prekeys") val kyberPreKeys: List<SignedPreKeyDto> = emptyList(),
)
