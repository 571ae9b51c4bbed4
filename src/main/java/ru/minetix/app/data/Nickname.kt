/*
 * Cleans and checks nickname input; normalize only trims and filters, so its output can still fail
 * isValid.
 */
package ru.minetix.app.data

/** Ник: нижний регистр, [a-z0-9_], длина 5–32, начинается с буквы. */
object Nickname {
    private val re = Regex("^[a-z][a-z0-9_]{4,31}$")

    /** Нормализация ввода: без пробелов по краям и "@" в начале, lowercase, только допустимые символы, макс. 32. */
    fun normalize(input: String): String =
        input
            .trim()
            .removePrefix("@")
            .lowercase()
            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
            .take(32)

    fun isValid(n: String): Boolean = re.matches(n)
}
