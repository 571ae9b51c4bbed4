/*
 * Codes kept in the state column: values of zero or more are transfer stages, and negative values
 * are failure outcomes.
 */
package ru.minetix.app.db

/** Состояние вложения: исходящее — загрузка/загружено; входящее — ссылка → в процессе → готово / ошибка. */
object AttachmentState {
    const val UPLOADING = 0
    const val UPLOADED = 1
    const val REMOTE = 2
    const val DOWNLOADING = 3
    const val DONE = 4
    const val FAILED = -1
    /** Вложение повреждено. */
    const val CORRUPT = -2
}
