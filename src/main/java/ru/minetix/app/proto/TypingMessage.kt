/*
 * Protobuf payload of an action code and a timestamp; absent fields decode as zero.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
class TypingMessage(
    @ProtoNumber(1) val action: Int = 0,
    @ProtoNumber(2) val timestampMs: Long = 0
)
