package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Сообщение с данными; номера полей задаются через @ProtoNumber.
 */
@Serializable
class DataMessage(
    @ProtoNumber(1) val messageId: ByteArray? = null,
    @ProtoNumber(2) val sentAtMs: Long = 0,             // время отправки, мс
    @ProtoNumber(3) val text: String? = null,
    @ProtoNumber(5) val quote: Quote? = null,
    @ProtoNumber(6) val reaction: Reaction? = null,
    @ProtoNumber(10) val profileKey: ByteArray? = null,
    @ProtoNumber(4) val attachments: List<AttachmentPointer> = emptyList(), // вложения
    @ProtoNumber(8) val delete: DeleteMessage? = null,  // field 8 = delete message
    @ProtoNumber(13) val clearChat: Boolean = false,    // field 13 = "очистить чат"
)
