/*
 * Keeps two boolean settings in a private SharedPreferences file. Both read true until set. Writes
 * use apply, so the getter sees a new value at once while saving to disk happens in the
 * background.
 */
package ru.minetix.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Локальные настройки: согласие на квитанции прочтения и индикатор печати.
 */
class Prefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("minetix_prefs", Context.MODE_PRIVATE)

    /** Разрешено ли отправлять квитанции о прочтении. */
    var readReceipts: Boolean
        get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
        set(v) = prefs.edit().putBoolean(KEY_READ_RECEIPTS, v).apply()

    /** Включён ли индикатор "печатает…". */
    var typing: Boolean
        get() = prefs.getBoolean(KEY_TYPING, true)
        set(v) = prefs.edit().putBoolean(KEY_TYPING, v).apply()

    /** Полный сброс: удалить все сохранённые настройки. */
    fun clear() {
        // After clear, both settings read true again, because the getters fall back to their
        // defaults.
        prefs.edit().clear().apply()
    }

    private companion object {
        /**
         * If a key string changes, values saved under the old key are ignored and the getter
         * returns the default.
         */
        const val KEY_READ_RECEIPTS = "read_receipts"
        const val KEY_TYPING = "typing"
    }
}
