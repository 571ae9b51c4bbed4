/*
 * Implemented by SessionManager, whose save wipes prior local data first.
 */
package ru.minetix.app.data

import ru.minetix.app.secure.Session

/** Узкий интерфейс «сохранить сессию после входа/восстановления». */
interface SessionSink {
    suspend fun save(session: Session)
}
