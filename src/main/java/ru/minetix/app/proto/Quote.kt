/*
 * Protobuf-serializable quote that points to an earlier message by id and author, with optional
 * text.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

/**
 * Every field defaults to null, so a message that leaves out any field still decodes.
 */
@Serializable
class Quote(
    @ProtoNumber(1) val messageId: ByteArray? = null,
    @ProtoNumber(2) val authorAci: ByteArray? = null,
    @ProtoNumber(3) val text: String? = null,
)
