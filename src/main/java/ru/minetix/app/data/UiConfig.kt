package ru.minetix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UI-конфиг: фразы на экране, размеры текста, навигация и подписи.
 */
@Serializable
data class UiConfig(
    val phrases: List<String>? = null,
    @SerialName("phrase_size") val phraseSize: Float = 0f,
    @SerialName("phrase_animate") val phraseAnimate: Boolean? = null,
    @SerialName("text_scale") val textScale: Float = 0f,
    val nav: NavConfig = NavConfig(),
    val labels: Map<String, String>? = null,
)
