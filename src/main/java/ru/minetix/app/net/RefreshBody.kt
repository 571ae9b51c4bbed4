/*
 * JSON body carrying a refresh token under the refresh_token key.
 */
package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(@SerialName("refresh_token") val refreshToken: String)
