/*
 * Holds one immutable snapshot of the settings screen: privacy toggles, sessions, blocked users,
 * an optional message, and whether data has loaded.
 */
package ru.minetix.app.ui.settings

import ru.minetix.app.net.BlockedUser
import ru.minetix.app.net.SessionInfo

data class SettingsState(
    val discoverable: Boolean = true,
    val showLastSeen: Boolean = true,
    val pinOn: Boolean = false,
    val readReceipts: Boolean = true,
    val typing: Boolean = true,
    val sessions: List<SessionInfo> = emptyList(),
    val blocked: List<BlockedUser> = emptyList(),
    val statusMsg: String? = null,
    val loaded: Boolean = false,
)
