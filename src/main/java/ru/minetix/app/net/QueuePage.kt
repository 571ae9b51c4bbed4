/*
 * Serializable page of envelopes; a missing cursor field decodes as null.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class QueuePage(
    val envelopes: List<Envelope>,
    val more: Boolean,
    val cursor: String? = null,
)
