/*
 * One file of the server's theme (GET /v1/themes maps a key such as "chat" or "icon_chats" to it):
 * the path to download it from, relative to the API base, and the SHA-256 of its bytes (hex), so an
 * unchanged file is not fetched again.
 */
package ru.minetix.app.net

import kotlinx.serialization.Serializable

@Serializable
data class ThemeInfo(val path: String, val hash: String = "")
