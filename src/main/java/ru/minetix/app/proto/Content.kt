package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/** Protobuf message content with optional padding (field 15). */
@Serializable
class Content(
    @ProtoNumber(1) val data: DataMessage? = null,
    @ProtoNumber(2) val receipt: ReceiptMessage? = null,
    @ProtoNumber(3) val typing: TypingMessage? = null,
    @ProtoNumber(15) val padding: ByteArray? = null,
    @ProtoNumber(4) val call: CallMessage? = null,
)
