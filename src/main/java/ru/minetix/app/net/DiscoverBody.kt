/*
 * Serializable request body with one list of strings, sent under the key e164.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class DiscoverBody(val e164: List<String>)
