/*
 * Reads the device phone book, normalizes and deduplicates its numbers, and asks the server which
 * of them belong to accounts. The results are published as two state flows: the matches and the
 * size of the book. sync runs behind a mutex and returns early when the contacts permission or a
 * session is missing. It also reuses the last result for ten minutes unless forced. clear empties
 * the matches and resets the timer, so the next sync queries again.
 */
package ru.minetix.app.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.minetix.app.net.MinetixApi
import ru.minetix.app.secure.SecretStore

/**
 * Телефонная книга → пересечение с пользователями Шёпота.
 * Размер книги отдаём UI; кэш 10 минут.
 */
class ContactsRepository(
    private val context: Context,
    private val api: MinetixApi,
    private val secrets: SecretStore,
) {
    /**
     * Sorted case-insensitively by name; while empty, the ten-minute cache check never skips a
     * sync.
     */
    private val _found = MutableStateFlow<List<MinetixContact>>(emptyList())
    val found: StateFlow<List<MinetixContact>> = _found.asStateFlow()

    /**
     * Counts normalized, deduplicated book entries rather than matches, and is set before any
     * server call.
     */
    private val _bookSize = MutableStateFlow(0)
    val bookSize: StateFlow<Int> = _bookSize.asStateFlow()

    /**
     * Wall-clock milliseconds of the last completed sync; zero lets the next call pass the cache
     * check.
     */
    private var lastSync = 0L
    /**
     * A second caller waits here and then usually hits the cache check instead of querying again.
     */
    private val lock = Mutex()

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun sync(force: Boolean = false) {
        lock.withLock {
            if (!hasPermission() || secrets.session.value == null) return
            // The window is 10 * 60_000 = 600000 ms; a call 300000 ms after a successful non-empty
            // sync returns at once.
            if (!force && System.currentTimeMillis() - lastSync < 10 * 60_000 && _found.value.isNotEmpty()) return

            val book = withContext(Dispatchers.IO) { readPhoneBook() }
            _bookSize.value = book.size
            val myNum = secrets.session.value?.e164
            // Keys are unique because readPhoneBook already kept one entry per number.
            val byNumber = book.associateBy({ it.e164 }, { it.name })
            // The user's own number is never sent for discovery.
            val numbers = book.map { it.e164 }.filter { it != myNum }

            // номера отправляем пачками по 2000
            val matches = mutableListOf<MinetixContact>()
            // For example, 4500 numbers go out as three calls of 2000, 2000 and 500; if any call
            // throws, nothing is published and lastSync keeps its old value.
            for (chunk in numbers.chunked(2000)) {
                val r = api.discover(chunk)
                // A returned number absent from the book falls back to itself as the display name.
                r.matches.forEach { m ->
                    matches += MinetixContact(byNumber[m.e164] ?: m.e164, m.e164, m.accountId, m.nickname)
                }
            }
            _found.value = matches.sortedBy { it.name.lowercase() }
            lastSync = System.currentTimeMillis()
        }
    }

    /** Читает имена и нормализованные номера из телефонной книги. */
    private fun readPhoneBook(): List<PhoneContact> {
        val out = mutableListOf<PhoneContact>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null, null,
        )?.use { c ->
            val iName = c.getColumnIndex(projection[0])
            val iNum = c.getColumnIndex(projection[1])
            while (c.moveToNext()) {
                // Rows with a missing number, or one that does not normalize, are skipped.
                val e164 = PhoneBookNumber.normalize(c.getString(iNum) ?: continue) ?: continue
                // A blank or missing display name is replaced by the normalized number.
                val name = c.getString(iName)?.takeIf { it.isNotBlank() } ?: e164
                out += PhoneContact(name, e164)
            }
        }
        return PhoneBookNumber.dedupe(out)
    }

    /**
     * bookSize keeps its last value.
     */
    fun clear() {
        _found.value = emptyList()
        lastSync = 0
    }
}
