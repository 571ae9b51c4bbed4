/*
 * Decodes two counts from the JSON keys ec_count and kyber_count; neither has a default, so a
 * missing key fails decoding.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyStatus(
    @SerialName("ec_count") val ecCount: Int,
    @SerialName("kyber_count") val kyberCount: Int,
)
