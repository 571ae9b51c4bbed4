/*
 * Serializable blocked-account entry; JSON key account_id maps to accountId, nickname defaults to
 * null.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BlockedUser(
    @SerialName("account_id") val accountId: String,
    val nickname: String? = null,
)
