/*
 * Serializable body holding one string, encoded under the property name e164.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class PhoneLookupBody(val e164: String)
