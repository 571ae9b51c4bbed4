/*
 * Reduces free-form phone input to a national part of at most ten digits, formats it as the user
 * types and maps cursor positions into the formatted text. It also builds and pretty-prints the
 * stored +7 form. format and formattedOffset must agree on where separators go, so change them
 * together.
 */
package ru.minetix.app.data

/**
 * Номер телефона: страна всегда [COUNTRY_PREFIX], national-часть всегда
 * [NATIONAL_LENGTH] цифр, без ведущего 0.
 */
object PhoneNumber {
    const val COUNTRY_PREFIX = "+7"
    const val NATIONAL_LENGTH = 10

    /**
     * Вытаскивает национальный номер (без кода страны) из любого ввода: допускает
     * и голые 10 цифр, и 11 цифр с "7"/"8" в начале (первая цифра отбрасывается).
     * Оставляет не более первых 10 цифр.
     */
    fun national(input: String): String {
        val digits = input.filter { it.isDigit() }
        // Example: "8 (912) 345-67-89" has 11 digits starting with 8, so it becomes 9123456789.
        // Twelve digits are kept whole and then cut to the first ten.
        val withoutCountry =
            if (digits.length == 11 && (digits[0] == '7' || digits[0] == '8')) digits.drop(1) else digits
        return withoutCountry.take(NATIONAL_LENGTH)
    }

    /** Валиден, только когда длина ровно [NATIONAL_LENGTH] и не ведущий 0. */
    fun isComplete(national: String): Boolean =
        national.length == NATIONAL_LENGTH && national[0] != '0'

    /**
     * Concatenates without checking, so pass a national part that satisfies isComplete to get a
     * full number.
     */
    fun e164(national: String): String = COUNTRY_PREFIX + national

    /** "DDD DDD-DD-DD" на лету для ввода: группирует по мере набора. */
    fun format(national: String): String {
        val capped = national.take(NATIONAL_LENGTH)
        return buildString {
            capped.forEachIndexed { i, c ->
                when (i) {
                    // Separators are written before the digits at index 3, 6 and 8. So 9123456789
                    // becomes "912 345-67-89", and a partial 9123 becomes "912 3".
                    3 -> append(' ')
                    6, 8 -> append('-')
                }
                append(c)
            }
        }
    }

    /**
     * Красивый вывод сохранённого E.164 (+7XXXXXXXXXX -> "+7 XXX XXX-XX-XX").
     * Не E.164-with-+7 - отдаёт как есть.
     */
    fun pretty(e164: String): String =
        if (e164.startsWith(COUNTRY_PREFIX) && e164.length == COUNTRY_PREFIX.length + NATIONAL_LENGTH) {
            val national = e164.substring(COUNTRY_PREFIX.length)
            "$COUNTRY_PREFIX ${format(national)}"
        } else {
            e164
        }

    /**
     * Позиция в тексте [format] сразу после первых [digits] цифр номера (цифры плюс
     * вставленные разделители) - чтобы позиция курсора сохранялась при печати/удалении в середине.
     */
    fun formattedOffset(digits: Int): Int =
        digits +
            when {
                // Each threshold matches a separator in format. After 4 digits the space counts,
                // giving offset 5 ("912 3"). After 9 digits three separators count, giving 12.
                digits <= 3 -> 0

                digits <= 6 -> 1

                digits <= 8 -> 2

                else -> 3
            }
}
