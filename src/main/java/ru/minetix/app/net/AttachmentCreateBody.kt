package ru.minetix.app.net

import kotlinx.serialization.Serializable

/** Тело запроса на создание вложения: его размер. */
@Serializable
data class AttachmentCreateBody(val size: Long)
