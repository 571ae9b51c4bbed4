/*
 * Serializable upload record; every field has a default, so JSON missing any key still decodes.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadState(
    val id: String = "",
    val received: Long = 0,
    @SerialName("chunk_size") val chunkSize: Int = 1024 * 1024,
    val complete: Boolean = false,
)
