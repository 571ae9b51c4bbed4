/*
 * Forwards the attachment id to download and returns its result unchanged.
 */
package ru.minetix.app.chat

suspend fun Messenger.downloadAttachment(id: String) =
    download(id)
