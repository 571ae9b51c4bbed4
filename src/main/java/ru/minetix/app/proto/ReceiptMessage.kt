/*
 * Receipt payload for kotlinx protobuf, keyed by field numbers 1 to 3; absent fields decode as
 * zero or an empty id list.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
class ReceiptMessage(
    @ProtoNumber(1) val type: Int = 0,
    @ProtoNumber(2) val messageIds: List<ByteArray> = emptyList(),
    @ProtoNumber(3) val timestampMs: Long = 0
)
