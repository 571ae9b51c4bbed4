/*
 * Protobuf message with two Int fields, reason at 1 and deviceId at 2, both zero by default.
 */
package ru.minetix.app.proto

import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoNumber

@Serializable
public class CallHangup(
    @ProtoNumber(1) public val reason: Int = 0,
    @ProtoNumber(2) public val deviceId: Int = 0,
)
