/*
 * Fixed integer codes stored in the attachments table's kind column.
 */
package ru.minetix.app.db

object AttachmentKind {
    const val IMAGE = 1
    const val VIDEO = 2
    const val VOICE = 3
    const val AUDIO = 4
    const val DOCUMENT = 5
}
