/*
 * Serializable response wrapping a list of DiscoverMatch entries.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoverResult(
    val matches: List<DiscoverMatch>,
    @SerialName("quota_left")
    val quotaLeft: Int = 0,
)
