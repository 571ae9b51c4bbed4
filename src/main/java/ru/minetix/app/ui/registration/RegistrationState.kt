/*
 * Registration form state for a stepped flow, with validity checks recomputed from the raw fields
 * on every read.
 */
package ru.minetix.app.ui.registration

import ru.minetix.app.data.Nickname
import ru.minetix.app.data.PhoneNumber

data class RegistrationState(
    val step: Step = Step.Phone,
    /** Registration mode; in "simple" mode a valid nickname is also required. */
    val mode: String? = null,
    val phone: String = "",
    val nickname: String = "",
    val code: String = "",
    val pin: String = "",
    val name: String = "",
    val channel: String = "flashcall",
    val codeLength: Int = 4,
    val resendIn: Int = 0,
    val loading: Boolean = false,
    val message: String? = null,
) {
    val e164: String get() = PhoneNumber.e164(phone)
    val phoneValid: Boolean get() = PhoneNumber.isComplete(phone)
    val nicknameValid: Boolean get() = Nickname.isValid(nickname)
    /**
     * Requires a complete phone; the nickname counts only when mode is "simple", so a null or
     * other mode lets an invalid nickname pass.
     */
    val canSubmitPhone: Boolean
        get() = phoneValid && (mode != "simple" || nicknameValid)
}
