package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** DataMessage.delete — удаление сообщения с указанным id. */
@Serializable
class DeleteMessage(
    @ProtoNumber(1) val targetMessageId: ByteArray? = null,
)
