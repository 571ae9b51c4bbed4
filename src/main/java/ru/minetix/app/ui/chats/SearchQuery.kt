/*
 * What the new-chat search field holds: a phone number (digits with the usual separators, reduced
 * to +7 E.164 by PhoneNumber) or a nickname (with or without "@", checked by Nickname). Anything
 * else is Invalid, and NewChatViewModel.search answers it with a hint instead of a request.
 */
package ru.minetix.app.ui.chats

import ru.minetix.app.data.Nickname
import ru.minetix.app.data.PhoneNumber

sealed interface SearchQuery {
    data class Phone(val e164: String) : SearchQuery
    data class Nick(val nickname: String) : SearchQuery
    data object Invalid : SearchQuery

    companion object {
        /** «+7 912 345-67-89», «89123456789» → Phone; «@ivan_petrov», «Ivan_Petrov» → Nick. */
        fun parse(text: String): SearchQuery {
            val t = text.trim()
            if (t.isNotEmpty() && t.all { it.isDigit() || it in "+()- " }) {
                val national = PhoneNumber.national(t)
                // 10 digits, or 11 with the leading 7/8 that national drops; more is not a number.
                val digits = t.count { it.isDigit() }
                return if (digits <= 11 && PhoneNumber.isComplete(national)) Phone(PhoneNumber.e164(national)) else Invalid
            }
            // normalize silently drops foreign characters, so the text must already be clean.
            val raw = t.removePrefix("@").lowercase()
            val nick = Nickname.normalize(raw)
            return if (nick == raw && Nickname.isValid(nick)) Nick(nick) else Invalid
        }
    }
}
