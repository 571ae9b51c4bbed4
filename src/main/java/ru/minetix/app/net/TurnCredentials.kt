/*
 * TURN servers and short-lived credentials for a call (GET /v1/calls/turn).
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentials(
    val urls: List<String>,
    val username: String,
    val credential: String,
)
