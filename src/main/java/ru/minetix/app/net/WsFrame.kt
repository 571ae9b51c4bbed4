/*
 * Serializable frame where t is required, while envelope and the snake_case counts default to null
 * when absent.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WsFrame(
    val t: String,
    val envelope: Envelope? = null,
    @SerialName("ec_count") val ecCount: Int? = null,
    @SerialName("kyber_count") val kyberCount: Int? = null,
)
