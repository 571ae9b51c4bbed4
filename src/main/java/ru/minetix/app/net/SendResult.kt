/*
 * Maps a JSON object's server_ts string onto serverTs through kotlinx.serialization.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendResult(@SerialName("server_ts") val serverTs: String)
