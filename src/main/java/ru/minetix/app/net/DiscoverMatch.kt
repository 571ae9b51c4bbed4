/*
 * Serializable match entry where JSON account_id maps to accountId, and a missing nickname decodes
 * to null.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscoverMatch(
    val e164: String,
    @SerialName("account_id")
    val accountId: String,
    val nickname: String? = null,
)
