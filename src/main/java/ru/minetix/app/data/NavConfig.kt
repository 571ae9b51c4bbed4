/*
 * Serializable navigation styling settings; the icon and label sizes use snake_case keys, and any
 * absent field takes its default.
 */
package ru.minetix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Radius and margin default to -1, while the other numbers default to 0.
 */
@Serializable
data class NavConfig(
    val color: String = "",
    val opacity: Float = 0f,
    val radius: Float = -1f,
    val margin: Float = -1f,
    @SerialName("icon_size") val iconSize: Float = 0f,
    @SerialName("label_size") val labelSize: Float = 0f,
)
