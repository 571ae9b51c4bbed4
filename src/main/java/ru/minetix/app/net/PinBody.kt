/*
 * Serializable body holding one string, encoded under the property name pin.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PinBody(val pin: String)
