/*
 * Holds navigation route strings; CHAT and SAFETY carry a peerId argument, which chat() and
 * safety() fill, e.g. chat("a1") gives "chat/a1".
 */
package ru.minetix.app

object Routes {
    const val REGISTRATION = "registration"
    const val CHATS = "chats"
    const val CHAT = "chat/{peerId}"
    const val CALLS = "calls"
    const val PROFILE = "profile"
    const val SETTINGS = "settings"
    const val NEW_CHAT = "new_chat"
    const val SAFETY = "safety/{peerId}"

    fun chat(peer: String) = "chat/$peer"
    fun safety(peer: String) = "safety/$peer"
}
