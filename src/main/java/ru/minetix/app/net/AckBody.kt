/*
 * Serializable request body holding the list of guids being acknowledged.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class AckBody(val guids: List<String>)
