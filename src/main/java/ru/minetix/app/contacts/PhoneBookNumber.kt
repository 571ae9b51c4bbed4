/*
 * Turns raw phone-book strings into "+7" plus ten digits, returning null for anything else, and
 * collapses contacts that share a number.
 */
package ru.minetix.app.contacts

object PhoneBookNumber {
    /**
     * Мы принимаем только номер РФ
     * "8 (900) 000-00-00" → "+79000000000".
     */
    fun normalize(raw: String): String? {
        val digits = raw.filter { it.isDigit() }
        val local = when {
            digits.length == 11 && (digits[0] == '7' || digits[0] == '8') -> digits.substring(1)
            // A bare ten-digit number such as 9001234567 becomes +79001234567.
            digits.length == 10 && digits[0] == '9' -> digits
            else -> return null
        }
        // The first local digit must be 3, 4, 7, 8 or 9.
        if (local[0] !in "34789") return null
        return "+7$local"
    }

    /**
     * The first entry for each number wins.
     */
    fun dedupe(list: List<PhoneContact>): List<PhoneContact> =
        list.distinctBy { it.e164 }.sortedBy { it.name.lowercase() }
}
