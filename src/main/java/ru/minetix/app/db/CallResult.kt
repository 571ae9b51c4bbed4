/*
 * Outcome codes stored in the calls table's result column; stored rows rely on each number keeping
 * its meaning.
 */
package ru.minetix.app.db

/** Итог звонка для карточки в истории. */
object CallResult {
    const val ANSWERED = 0     // состоялся
    const val MISSED = 1       // пропущен
    const val DECLINED = 2     // отклонён
    const val CANCELLED = 3    // отменён до ответа
    const val FAILED = 4       // не удалось
    const val BUSY = 5         // собеседник занят
}
