/*
 * Protobuf message holding an optional SDP string in field 1, null by default.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
public class CallAnswer(
    @ProtoNumber(1) public val sdp: String? = null,
)
