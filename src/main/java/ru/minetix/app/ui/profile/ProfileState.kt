/*
 * Immutable profile screen state; every field has a default, so ProfileState() is an idle screen
 * with empty text and no avatar, message or error.
 */
package ru.minetix.app.ui.profile

data class ProfileState(
    val nickname: String = "",
    val savedNickname: String? = null,
    val name: String = "",
    val phone: String = "",
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    /** Current avatar bytes, null if none. */
    val avatar: ByteArray? = null,
    /** True while an avatar operation is in progress. */
    val avatarBusy: Boolean = false,
)
