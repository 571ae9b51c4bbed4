/*
 * Sends an already stored message entity by delegating to sendStored.
 */
package ru.minetix.app.chat

import ru.minetix.app.db.MessageEntity

suspend fun Messenger.sendPreparedMessage(local: MessageEntity) = sendStored(local)
