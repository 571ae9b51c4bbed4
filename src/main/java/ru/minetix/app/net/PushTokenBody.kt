package ru.minetix.app.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело с FCM-токеном; поле обязательно, но может быть null. */
@Serializable
data class PushTokenBody(@SerialName("fcm_token") val fcmToken: String?)
