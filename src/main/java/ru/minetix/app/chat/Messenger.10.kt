/*
 * Keeps the local conversation rows for chat peers in step with incoming messages and with the
 * peers' profiles from the server. Each method reads a row from ChatDao, merges in new data and
 * writes it back with putConversation. The profile-key path fetches the peer's profile, decrypts
 * its name and avatar with ProfileCipher, and rereads the row just before saving so that newer
 * fields are not lost. Failed network calls and failed decryption become null instead of
 * exceptions.
 */
package ru.minetix.app.chat

import ru.minetix.app.data.ProfileCipher
import ru.minetix.app.db.ChatDao
import ru.minetix.app.db.ConversationEntity
import ru.minetix.app.net.Profile
import ru.minetix.app.net.MinetixApi

class Messenger(
    private val api: MinetixApi,
    internal val chat: ChatDao,
) {
    suspend fun openConversation(p: Profile, localName: String?): ConversationEntity {
        val peerId = p.accountId
        val entity = chat.conversation(peerId)?.let {
            // An existing row keeps its own displayName over localName, and keeps its stored
            // nickname only when the profile has none.
            it.copy(nickname = p.nickname ?: it.nickname, displayName = it.displayName ?: localName)
        } ?: ConversationEntity(
            peerId = peerId,
            nickname = p.nickname,
            displayName = localName,
            lastAt = System.currentTimeMillis(),
        )
        chat.putConversation(entity)
        return entity
    }

    private suspend fun touchConversation(peerId: String, text: String?, at: Long, incoming: Boolean) {
        val c = chat.conversation(peerId) ?: runCatching {
            api.profile(peerId)
        }.getOrNull().let { ConversationEntity(peerId, it?.nickname, lastAt = at) }
        chat.putConversation(
            c.copy(
                lastText = text,
                lastAt = maxOf(c.lastAt, at),
                unread = c.unread + if (incoming) 1 else 0,
            ),
        )
    }

    private suspend fun rememberProfileKey(peerId: String, key: ByteArray) {
        val existing = chat.conversation(peerId)
        // The network is skipped only when the same key is already stored and a name has already
        // been decrypted.
        if (existing?.profileKey?.contentEquals(key) == true && existing.displayName != null) return
        val profile = runCatching { api.profile(peerId) }.getOrNull()
        val base = (existing ?: ConversationEntity(peerId, profile?.nickname, lastAt = System.currentTimeMillis()))
            .copy(profileKey = key)
        applyProfile(base, profile)
    }

    /**
     * Расшифровывает и сохраняет имя/аватарку пира из его [Profile].
     */
    private suspend fun applyProfile(base: ConversationEntity, p: Profile?) {
        val key = base.profileKey

        val name = if (key != null && p?.profileCiphertext != null) {
            runCatching {
                ProfileCipher.decryptName(key, dec.decode(p.profileCiphertext))
            }.getOrNull()
        } else null

        val avatar = when {
            // Without a key or a profile, the stored avatar is kept.
            key == null || p == null -> base.avatar
            p.avatarCiphertext == null -> null  // аватара в профиле нет — снимаем у себя
            else -> runCatching {
                ProfileCipher.decryptBytes(key, dec.decode(p.avatarCiphertext))
            }.getOrNull()
        }

        // Перечитываем актуальную строку, чтобы не затереть её старым снимком.
        val current = chat.conversation(base.peerId) ?: base
        chat.putConversation(
            current.copy(
                profileKey = key ?: current.profileKey,
                displayName = name ?: current.displayName,
                nickname = p?.nickname ?: current.nickname,
                avatar = if (p == null) current.avatar else avatar,
                profileVersion = p?.profileVersion ?: current.profileVersion,
            ),
        )
    }

    /** Переспросить профиль и применить его, если версия на сервере отличается от локальной или аватарка ещё не загружена. */
    suspend fun refreshProfile(peerId: String) {
        val current = chat.conversation(peerId) ?: return
        val p = runCatching { api.profile(peerId) }.getOrNull() ?: return
        // With the same version 3 but no stored avatar while the server has one, the profile is
        // still applied so the avatar gets loaded.
        if (p.profileVersion == current.profileVersion && (current.avatar != null || p.avatarCiphertext == null)) return
        applyProfile(current, p)
    }
}
