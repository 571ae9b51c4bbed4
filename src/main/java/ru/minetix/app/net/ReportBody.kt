/*
 * Report payload serialized with an account_id key; comment is optional when decoding.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReportBody(
    @SerialName("account_id") val accountId: String,
    val reason: String,
    val comment: String = "",
)
