/*
 * JSON shape pairing one identity key string with a list of BundleDevice entries.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PreKeyResponse(
    @SerialName("identity_key") val identityKey: String,
    val devices: List<BundleDevice>,
)
